/*
 * Declares the Retrofit endpoints for device login and re-login, sign-out, the image code, the
 * staff avatar upload, the staff profile and the app download list. Each path is relative to the
 * base URL of the Retrofit instance that creates the service. Every method returns an unexecuted
 * Call that the caller must execute or enqueue, with the payload wrapped in ResponseData, or in
 * ResponseListData for the app list.
 */
package com.velmebex.express.login

import com.velmebex.core.net.RequestData
import com.velmebex.core.net.ResponseData
import com.velmebex.core.net.ResponseListData
import com.velmebex.express.login.data.AppInformationData
import com.velmebex.express.login.data.ChangeIconBody
import com.velmebex.express.login.data.ImageCodeReqData
import com.velmebex.express.login.data.ImageCodeResData
import com.velmebex.express.login.data.ImageDate
import com.velmebex.express.login.data.LoginReqData
import com.velmebex.express.login.data.ProFileData
import com.velmebex.express.login.data.ReLoginBody
import com.velmebex.express.login.data.ReLoginData
import com.velmebex.express.login.data.UserData
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface LoginService {

    @POST("auth/get_image_code")
    fun getImageCode(@Body requestBody: ImageCodeReqData): Call<ResponseData<ImageCodeResData>>

    @POST("auth/new_device_login")
    fun login(@Body reLoginData: LoginReqData): Call<ResponseData<UserData>>

    @POST("auth/device_relogin")
    fun reLogin(@Body reLoginData: ReLoginBody): Call<ResponseData<ReLoginData>>

    /**
     * Sends no body, and the Any payload type binds the result to no model class.
     */
    @POST("account/sign_out")
    fun logoutToNetWork(): Call<ResponseData<Any>>

    @POST("staff/staff_upload")
    fun changeIcon(@Body changeIconData: ChangeIconBody): Call<ResponseData<ImageDate>>

    /**
     * The payload type is nullable, so the profile data can be absent even when the response
     * itself parses.
     */
    @GET("staff/profile")
    fun getProfile(): Call<ResponseData<ProFileData?>>

    @POST("app/applist")
    fun getAppDownloadList(@Body requestBody: RequestData): Call<ResponseListData<AppInformationData>>
}
