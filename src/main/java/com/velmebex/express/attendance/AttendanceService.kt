/*
 * Retrofit interface for the attendance and remittance endpoints. Each method returns an
 * unexecuted Call whose body Gson parses into a ResponseData wrapper, and
 * AttendanceServiceProvider builds the implementation.
 */
package com.velmebex.express.attendance

import com.velmebex.core.net.BaseResponse
import com.velmebex.core.net.ResponseData
import com.velmebex.express.attendance.data.AttendanceBody
import com.velmebex.express.attendance.data.ImageVerifyBody
import com.velmebex.express.attendance.data.UploadBody
import com.velmebex.express.attendance.data.VilidPasswordBody
import com.velmebex.express.attendance.data.WorkAttendance
import com.velmebex.express.msg.data.RemittanceBody
import com.velmebex.express.msg.data.RemittanceRes
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface AttendanceService {
    /**
     * Retrofit leaves a null query value out of the URL, so timeAllow and clientid are sent only
     * when non-null.
     */
    @GET("attendance/get_attendance_info")
    fun attendanceStatus(@Query("lat") lat: Double, @Query("lng") lng: Double, @Query("timeAllow") timeAllow: Boolean? = null, @Query("clientid") clientid: String? = null): Call<ResponseData<WorkAttendance>>

    @POST("attendance/create_attendance")
    fun attendance(@Body attendance: AttendanceBody): Call<ResponseData<BaseResponse>>

    @POST("index/remittanceDialog")
    fun remittance(@Body remittance: RemittanceBody): Call<ResponseData<RemittanceRes>>

    @POST("attendance/image_verify")
    fun imageVerify(@Body attendance: ImageVerifyBody): Call<ResponseData<BaseResponse>>

    @GET("attendance/format_url_fle")
    fun uploadPhoto(@Query("fileName") fileName: String?): Call<ResponseData<UploadBody>>

    /**
     * The leading slash makes Retrofit resolve this path from the host root and drop any path in
     * the base URL, unlike the relative paths above.
     */
    @POST("/api/backyard/v1/account/valid_password")
    fun validPassword(@Body upLoadMessageBody: VilidPasswordBody): Call<ResponseData<BaseResponse>>

}
