/*
 * Process-wide configuration store shared through a lazily created singleton. All settings live in
 * one static map keyed by ConfigType names, and the constructor seeds the ready flag as false plus
 * a Handler. The with* methods write into the map and return this for chaining; config() flips the
 * flag. getConfiguration refuses to read until that flag is true, so the setup order is init, then
 * with* calls, then config().
 */
package com.velmebex.core.app;

import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Interceptor;

public class ExpressConfigurator {

    private static final HashMap<String, Object> expressConfig = new HashMap<>();
    /**
     * new Handler() binds to the Looper of the thread that loads this class, so the first use must
     * be on a thread that has one.
     */
    private static final Handler mainHandler = new Handler();
    private static final ArrayList<Interceptor> interceptors = new ArrayList<>();
    private static final ArrayList<Interceptor> networkInterceptors = new ArrayList<>();

    /**
     * The holder class is loaded on first getInstance call, which gives lazy, thread-safe creation
     * of the single instance.
     */
    private static class InstanceHolder {
        private static final ExpressConfigurator instance = new ExpressConfigurator();
    }

    public static ExpressConfigurator getInstance() {
        return InstanceHolder.instance;
    }

    private ExpressConfigurator() {
        expressConfig.put(ConfigType.CONFIG_READY.name(), false);
        expressConfig.put(ConfigType.HANDLER.name(), mainHandler);
    }

    private void checkConfigReady() {
        // Unboxes the stored Boolean; the constructor guarantees the key is present.
        boolean potentialConfig = (boolean) expressConfig.get(ConfigType.CONFIG_READY.name());
        if (!potentialConfig) {
            throw new RuntimeException("Configuration  is not ready");
        }
    }

    public final void config() {
        expressConfig.put(ConfigType.CONFIG_READY.name(), true);
    }


    public final ExpressConfigurator withApiHost(String host) {
        expressConfig.put(ConfigType.API_HOST.name(), host);
        return this;
    }

    public final ExpressConfigurator withInterceptor(Interceptor interceptor) {
        // The static list accumulates across calls and the map holds that same list object, so two
        // calls leave both interceptors stored, duplicates included.
        interceptors.add(interceptor);
        expressConfig.put(ConfigType.INTERCEPTOR.name(), interceptors);
        return this;
    }

    public final ExpressConfigurator withInterceptors(ArrayList<Interceptor> interceptors) {
        ExpressConfigurator.interceptors.addAll(interceptors);
        expressConfig.put(ConfigType.INTERCEPTOR.name(), ExpressConfigurator.interceptors);
        return this;
    }

    public final ExpressConfigurator withNetworkInterceptor(Interceptor interceptor) {
        networkInterceptors.add(interceptor);
        expressConfig.put(ConfigType.NETWORKINTERCEPTOR.name(), networkInterceptors);
        return this;
    }

    public final ExpressConfigurator withNetworkInterceptors(ArrayList<Interceptor> interceptors) {
        ExpressConfigurator.networkInterceptors.addAll(interceptors);
        expressConfig.put(ConfigType.NETWORKINTERCEPTOR.name(), ExpressConfigurator.networkInterceptors);
        return this;
    }

    public final ExpressConfigurator withLoaderDelayed(long delayed) {
        expressConfig.put(ConfigType.LOADER_DELAYED.name(), delayed);
        return this;
    }

    /**
     * Returns the live static map; writes made through it bypass the ready check.
     */
    public HashMap<String, Object> getExpressConfig() {
        return expressConfig;
    }

    public final <T> T getConfiguration(Enum<ConfigType> key) {
        checkConfigReady();
        // Unchecked cast; a type mismatch surfaces as a ClassCastException at the caller's
        // assignment.
        return (T) expressConfig.get(key.name());
    }

}
