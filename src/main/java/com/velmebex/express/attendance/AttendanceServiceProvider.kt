/*
 * Builds a new AttendanceService on each invoke against the php host from the app config, or
 * fetchCallUrl() when that is null. Because it is a Function0, it can be passed wherever a factory
 * is expected.
 */
package com.velmebex.express.attendance

import com.velmebex.core.app.AppContext
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import retrofit2.Retrofit

object AttendanceServiceProvider : Function0<AttendanceService> {

    override operator fun invoke(): AttendanceService {
        val url = AppContext.appConfig().getAppHostUrl(true, "php")
        return Retrofit.Builder()
                .client(OKHttpWrapper.getClientInstance())
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .baseUrl(url ?: fetchCallUrl())
                .build()
                .create(AttendanceService::class.java)
    }
}
