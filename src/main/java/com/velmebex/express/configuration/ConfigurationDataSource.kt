/*
 * Turns configuration lookups and one resource request into Result values: Success for data, Error
 * for thrown exceptions, and Fail for error bodies the server returned. The two reader methods
 * pass their calls to the ConfigurationReader singleton and catch everything it throws.
 * getResource builds a Retrofit client on each call and waits on the enqueued callback from inside
 * a coroutine. Any non-2xx body is wrapped in a FlashErrorResponse. If a registered handler claims
 * that response's code and reports true, the same call is cloned and sent exactly once more, with
 * the same mapping.
 */
package com.velmebex.express.configuration

import com.velmebex.core.app.AppContext
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.RequestData
import com.velmebex.core.net.ResponseData
import com.velmebex.core.netx.call.FlashErrorResponse
import com.velmebex.express.configuration.data.ConfigItem
import com.velmebex.express.configuration.data.ResourceData
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.IOException
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.converter.gson.GsonConverterFactory

class ConfigurationDataSource {

    /**
     * delayMinTime defaults to the category value. A null from the reader makes the !! throw, so a
     * missing list comes back as Error, not as a Success holding null.
     */
    suspend fun getMarkConfigListFromJson(
        fileJson: String,
        category: Int,
        delayMinTime: Int = category
    ): com.velmebex.core.netx.Result<List<ConfigItem>, Throwable> {
        return try {
            com.velmebex.core.netx.Result.Success(
                ConfigurationReader.instance()
                    .getMarkConfigListFromJson(fileJson, category, delayMinTime)!!
            )
        } catch (throwable: Throwable) {
            com.velmebex.core.netx.Result.Error(throwable)
        }
    }

    /**
     * Uses the same pattern as above: a null list or any exception thrown by the reader becomes
     * Error.
     */
    suspend fun getRejectCategory(): com.velmebex.core.netx.Result<List<ConfigItem>, Throwable> {
        return try {
            com.velmebex.core.netx.Result.Success(
                ConfigurationReader.instance().getRejectCategory()!!
            )
        } catch (throwable: Throwable) {
            com.velmebex.core.netx.Result.Error(throwable)
        }
    }

    /**
     * When params is omitted, the default map is built from a new RequestData on every call.
     */
    suspend fun getResource(
        resType: Int,
        params: Map<String, String> = RequestData().convertToMap()
    ): com.velmebex.core.netx.Result<ResponseData<ResourceData>, ResponseData<Any>> {
        // Each call builds a new Retrofit instance over the shared OkHttp client, and the base URL
        // is read again from fetchCallUrl().
        val wrapperRetrofit = retrofit2.Retrofit.Builder()
            .client(OKHttpWrapper.getClientInstance())
            .addConverterFactory(GsonConverterFactory.create())
            .baseUrl(fetchCallUrl())
            .build()
        val retrofit = wrapperRetrofit.create(ConfigurationService::class.java)
        // The original Call is kept because its request() is handed to the code handlers. A
        // Retrofit Call can run only once, so the retry below uses clone().
        val result =  retrofit.getResource(resType, params)
        try {
            // The coroutine stays suspended until one callback resumes it. An exception passed to
            // resumeWithException is rethrown here and handled by the catch blocks below.
            return com.velmebex.core.netx.Result.Success(
                suspendCoroutine<ResponseData<ResourceData>> { con ->
                    result.enqueue(object :
                        retrofit2.Callback<ResponseData<ResourceData>> {
                        override fun onFailure(
                            call: retrofit2.Call<ResponseData<ResourceData>>,
                            throwable: Throwable
                        ) {
                            con.resumeWithException(throwable)
                        }

                        override fun onResponse(
                            call: retrofit2.Call<ResponseData<ResourceData>>,
                            httpResponse: retrofit2.Response<ResponseData<ResourceData>>
                        ) {
                            // For a 2xx status with a null body, runCatching captures the
                            // NullPointerException from !!, so the result ends as Error through
                            // the Throwable catch.
                            if (httpResponse.isSuccessful) {
                                con.resumeWith(runCatching { httpResponse.body()!! })
                            } else {
                                try {
                                    // The error body is parsed as ResponseData<Any>. If Gson or
                                    // reading the body throws, that exception is resumed instead
                                    // of a FlashErrorResponse, so the outcome is Error rather than
                                    // Fail.
                                    val errorResponse = FlashErrorResponse(
                                        Gson().fromJson<ResponseData<Any>>(
                                            httpResponse.errorBody()?.string(),
                                            object :
                                                TypeToken<ResponseData<Any>>() {}.type
                                        )
                                    )
                                    con.resumeWithException(errorResponse)
                                } catch (throwable: Throwable) {
                                    con.resumeWithException(throwable)
                                }
                            }
                        }
                    })
                }
            )
        } catch (response: FlashErrorResponse) {
            //自定义处理返回码
            val handlers = AppContext.appConfig().specifiedCodeHandlers()
            // With no handlers configured, the parsed error goes straight back as Fail. The safe
            // cast yields null when the data is not a ResponseData.
            if(handlers.isEmpty()){
                return com.velmebex.core.netx.Result.Fail(response.data as? ResponseData<Any>)
            }else{
                if(response.data is ResponseData<*>) {
                    val responseData = response.data
                    // Only the first handler whose handleCode equals the response code is used.
                    // The == true check means both false and null count as unhandled.
                    handlers.find { it.handleCode == responseData?.code }?.let {
                        if (it.handle(
                                responseData.code,
                                response.data.message,
                                result.request()
                            ) == true
                        ) {
                            // the handler resolved the error code, so the request is sent once more
                            try {
                                // This is the only retry. An error response from it becomes Fail
                                // directly and is not offered to the handlers again.
                                return com.velmebex.core.netx.Result.Success(
                                    suspendCoroutine<ResponseData<ResourceData>> { continuation ->
                                        result.clone().enqueue(object :
                                            Callback<ResponseData<ResourceData>> {
                                            override fun onFailure(
                                                call: Call<com.velmebex.core.net.ResponseData<ResourceData>>,
                                                throwable: Throwable
                                            ) {
                                                continuation.resumeWithException(throwable)
                                            }

                                            override fun onResponse(
                                                call: Call<ResponseData<ResourceData>>,
                                                httpResponse: Response<ResponseData<ResourceData>>
                                            ) {
                                                if (httpResponse.isSuccessful) {
                                                    continuation.resumeWith(runCatching { httpResponse.body()!! })
                                                } else {
                                                    try {
                                                        val errorResponse = FlashErrorResponse(
                                                            Gson().fromJson<ResponseData<Any>>(
                                                                httpResponse.errorBody()?.string(),
                                                                object :
                                                                    TypeToken<ResponseData<Any>>() {}.type
                                                            )
                                                        )
                                                        continuation.resumeWithException(errorResponse)
                                                    } catch (throwable: Throwable) {
                                                        continuation.resumeWithException(throwable)
                                                    }
                                                }
                                            }

                                        })
                                    }
                                )
                            } catch (errorResponse: FlashErrorResponse) {
                                // This path can only be reached by a retry that got a non-2xx
                                // response whose body parsed.
                                return com.velmebex.core.netx.Result.Fail(errorResponse.data as? ResponseData<Any>)
                            } catch (error: IOException) {
                                // IOException and other throwables both end as Error, so the
                                // separate catch does not change the result.
                                return com.velmebex.core.netx.Result.Error(error)
                            } catch (throwable: Throwable) {
                                return com.velmebex.core.netx.Result.Error(throwable)
                            }
                        }
                    }
                }
                // Reached when the data is not a ResponseData, when no handler matches the code,
                // or when the matching handler does not return true. All three cases give Fail
                // with the first error response.
                return com.velmebex.core.netx.Result.Fail(response.data as? ResponseData<Any>)
            }
        } catch (error: IOException) {
            // Failures delivered to onFailure, and null bodies, land here or in the next catch as
            // Error. Server errors never do, because those are caught above as FlashErrorResponse.
            return com.velmebex.core.netx.Result.Error(error)
        } catch (throwable: Throwable) {
            return com.velmebex.core.netx.Result.Error(throwable)
        }

    }
}
