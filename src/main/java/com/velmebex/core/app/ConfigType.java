package com.velmebex.core.app;

/**
 * Keys of the ExpressConfigurator settings map (stored under name()): the api host, the
 * application context, the ready flag set by config(), the main handler, the interceptor lists and
 * the loader delay.
 */
public enum ConfigType {
    API_HOST,
    APPLICATION_CONTEXT,
    CONFIG_READY,
    HANDLER,
    INTERCEPTOR,
    NETWORKINTERCEPTOR,
    LOADER_DELAYED
}
