/*
 * Static shortcuts over the ExpressConfigurator singleton's shared map. init stores the
 * application context and returns the configurator for chained with* calls. getConfiguration here
 * reads the map without the ready check, while getApplicationContext goes through the configurator
 * and throws until config() has run.
 */
package com.velmebex.core.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;

import java.util.HashMap;

public class ExpressConfigHelper {

    public static ExpressConfigurator init(Context context) {
        // Stores the application context rather than the given one, so the map never holds an
        // activity.
        getConfigurations().put(ConfigType.APPLICATION_CONTEXT.name(), context.getApplicationContext());
        return getConfigurator();
    }

    public static HashMap<String, Object> getConfigurations() {
        return ExpressConfigurator.getInstance().getExpressConfig();
    }

    public static ExpressConfigurator getConfigurator() {
        return ExpressConfigurator.getInstance();
    }

    public static final <T> T getConfiguration(ConfigType config) {
        return (T) getConfigurations().get(config.name());
    }


    public static Context getApplicationContext() {
        // Throws a RuntimeException if config() has not yet been called after init.
        return (Context) getConfigurator().getConfiguration(ConfigType.APPLICATION_CONTEXT);
    }

    public static boolean isDebug() {
        // Any exception, including the not-ready exception from getApplicationContext, makes this
        // return false rather than propagate.
        try {
            ApplicationInfo info = getApplicationContext().getPackageManager()
                    .getApplicationInfo(getApplicationContext().getPackageName(),
                            PackageManager.GET_CONFIGURATIONS);
            return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            return false;
        }
    }

    public static Handler getHandler() {
        // Goes through the unchecked path, so it works before config() because the constructor
        // already seeded the handler.
        return getConfiguration(ConfigType.HANDLER);
    }
}
