/*
 * Builds Retrofit service proxies over the OkHttp client from OKHttpWrapper with Gson conversion,
 * and wraps built calls into FlashCall. Each newInstance call builds a fresh Retrofit, and a null
 * url falls back to fetchCallUrl().
 */
package com.velmebex.core.net

import com.velmebex.core.app.fetchCallUrl
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object NetWorkService {

    /**
     * Retrofit rejects a base URL whose path lacks a trailing slash, so a url with a path must end
     * in '/'.
     */
    inline fun <reified T> newInstance(url: String?): T {
        val retrofit = Retrofit.Builder().client(OKHttpWrapper.getClientInstance())
            .addConverterFactory(GsonConverterFactory.create())
            .baseUrl(url ?: fetchCallUrl())
            .build()
        return retrofit.create(T::class.java)
    }

    @Deprecated("legacy implement", ReplaceWith("newInstance(url: String?)"))
    fun <T> newInstance(clazz: Class<T>, url: String?): T {
        val retrofit = Retrofit.Builder().baseUrl(url ?: fetchCallUrl())
            .client(OKHttpWrapper.getClientInstance())
            .addConverterFactory(GsonConverterFactory.create()).build()
        return retrofit.create(clazz)
    }

    /**
     * Wraps the call the block builds, so the caller awaits it for the reply's data type.
     */
    fun createCall(block: () -> Call<out BaseResponse>): FlashCall = FlashCall(block())

}
