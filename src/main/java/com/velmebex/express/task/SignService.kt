/*
 * Declares the staff-signature calls: two GETs that each take a file name and return ImagePreData,
 * and a POST that submits SignInfoSubmitBody under a pickup id.
 */
package com.velmebex.express.task

import com.velmebex.core.net.ResponseData
import com.velmebex.express.reimbursement.ImagePreData
import com.velmebex.express.task.data.SignInfoSubmitBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface SignService {
    /**
     * The data type is nullable here, so a response can carry no ImagePreData and callers must
     * check for null.
     */
    @GET("speed_d/staff_signature/upload_photos")
    fun getStaffSignImagePro(
        @Query("fileName") fileName: String
    ): Call<ResponseData<ImagePreData?>>
    @GET("speed_d/signature_photo/upload")
    fun getStaffSignPhotoImagePro(
        @Query("fileName") fileName: String
    ): Call<ResponseData<ImagePreData?>>

    /**
     * Retrofit binds by annotation, not by parameter order, so signSubmit(info, "9") posts info to
     * speed_d/9/staff_signature.
     */
    @POST("speed_d/{pickupId}/staff_signature")
    fun signSubmit(
        @Body info: SignInfoSubmitBody,
        @Path("pickupId") pickupId: String
    ): Call<ResponseData<Any>>
}
