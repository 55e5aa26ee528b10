/*
 * Lazily builds one shared OkHttpClient and returns that same instance on every later call. The
 * first call reads two interceptor lists from ExpressConfigHelper. It registers the first list as
 * application interceptors and the second as network interceptors, then sets fixed timeouts, a
 * disk cache and SSLSocketClient's socket factory. The configuration is read only at that moment,
 * so interceptors added afterwards never reach the client.
 */
package com.velmebex.core.net;

import com.velmebex.core.app.AppContext;
import com.velmebex.core.app.ConfigType;
import com.velmebex.core.app.ExpressConfigHelper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

public class OKHttpWrapper {

    private static OkHttpClient mOKHttpClient = null;
    /**
     * Given in seconds and used for the connect, read and write timeouts alike.
     */
    private static final int TIME_OUT = 30;

    /**
     * The class-level lock makes concurrent first calls build one client rather than several.
     */
    public static synchronized OkHttpClient getClientInstance() {
        if (mOKHttpClient != null) {
            return mOKHttpClient;
        } else {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // The configured value must be an ArrayList or null, and interceptors are added in
            // list order.
            ArrayList<Interceptor> interceptorList =
                    (ArrayList) ExpressConfigHelper.getConfiguration(ConfigType.INTERCEPTOR);
            if (interceptorList != null && interceptorList.size() > 0) {
                for (Interceptor interceptor : interceptorList) {
                    builder.addInterceptor(interceptor);
                }
            }

            ArrayList<Interceptor> networkInterceptorList =
                    (ArrayList) ExpressConfigHelper.getConfiguration(ConfigType.NETWORKINTERCEPTOR);
            if (networkInterceptorList != null && networkInterceptorList.size() > 0) {
                for (Interceptor interceptor : networkInterceptorList) {
                    builder.addNetworkInterceptor(interceptor);
                }
            }

            // Each timeout is 30 seconds, and the cache may use 5 * 1024 * 1024 = 5,242,880 bytes
            // in the app cache directory.
            mOKHttpClient = builder
                    .connectTimeout(TIME_OUT, TimeUnit.SECONDS)
                    .readTimeout(TIME_OUT, TimeUnit.SECONDS)
                    .writeTimeout(TIME_OUT, TimeUnit.SECONDS)
                    .cache(new Cache(
                            AppContext.INSTANCE.applicationContext().getCacheDir(),
                            5 * 1024 * 1024)
                    )
                    .sslSocketFactory(SSLSocketClient.getSSLSocketFactory())
                    .build();
        }
        return mOKHttpClient;
    }
}
