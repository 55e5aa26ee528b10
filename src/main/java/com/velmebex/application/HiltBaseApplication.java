/*
 * Base application that owns the Hilt application component. The component manager is created with
 * the instance and gets its component from ApplicationComponentSupplier, which builds a
 * DaggerApplicationComponent around this application. onCreate injects through
 * KitApplicationEntryPoint before the superclass starts.
 */
package com.velmebex.application;

import androidx.annotation.CallSuper;

import com.velmebex.core.app.ExpressApplication;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.UnsafeCasts;

public abstract class HiltBaseApplication extends ExpressApplication implements GeneratedComponentManager<Object> {
    private final ApplicationComponentManager componentHolder = new ApplicationComponentManager(new ApplicationComponentSupplier());

    protected final ApplicationComponentManager componentManager() {
        return this.componentHolder;
    }

    @Override
    public final Object generatedComponent() {
        return componentManager().generatedComponent();
    }

    /**
     * The checked cast to KitApplication throws ClassCastException unless the running application
     * is a KitApplication. Injection comes before super.onCreate so ExpressApplication's setup
     * already sees injected members.
     */
    @Override
    @CallSuper
    public void onCreate() {
        ((KitApplicationEntryPoint) generatedComponent()).injectKitApplication((KitApplication) UnsafeCasts.unsafeCast(this));
        super.onCreate();
    }

    class ApplicationComponentSupplier implements ComponentSupplier {
        ApplicationComponentSupplier() {
        }

        @Override
        public Object get() {
            // Builds a new component on every get; the manager is what keeps the one in use.
            return DaggerApplicationComponent.builder().applicationContextModule(new ApplicationContextModule(HiltBaseApplication.this)).build();
        }
    }
}
