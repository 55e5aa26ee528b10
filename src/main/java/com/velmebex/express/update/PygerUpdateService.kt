/*
 * Declares Retrofit form-encoded POST calls, relative to the client's base URL, for checking
 * updates and listing builds; both send fields from a string map and return results wrapped in
 * ResponseData.
 */
package com.velmebex.express.update

import com.velmebex.core.net.ResponseData
import retrofit2.Call
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface PygerUpdateService {

    /**
     * 蒲公英版本更新检测
     */
    @FormUrlEncoded
    @POST("check")
    fun checkUpdate(@FieldMap param: Map<String, String>): Call<ResponseData<CheckResponse>>


    /**
     * 版本历史记录
     */
    @FormUrlEncoded
    @POST("builds")
    fun getUpdateList(@FieldMap param: Map<String, String>): Call<ResponseData<UpdateList>>

}
