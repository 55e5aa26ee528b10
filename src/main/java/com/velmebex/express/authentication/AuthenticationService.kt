/*
 * Declares the Retrofit endpoints used for staff and customer authentication. The two
 * upload_photos GET calls fetch ImagePreData for a file name before an image is uploaded. The two
 * POST calls submit the collected data, and getCustomerInfo loads a customer's approval record.
 * Each method returns a Call that the caller must execute or enqueue.
 */
package com.velmebex.express.authentication

import com.velmebex.core.net.ResponseData
import com.velmebex.express.authentication.data.AuthenticationData
import com.velmebex.express.reimbursement.ImagePreData
import com.velmebex.express.task.data.UserProfile
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface AuthenticationService {

    @GET("staff/approve/upload_photos")
    fun authenticationUploadPre(@Query("fileName") fileName: String): Call<ResponseData<ImagePreData>>

    @POST("staff/approve")
    fun customerAuthentication(@Body body: AuthenticationBody): Call<ResponseData<UserProfile>>

    /**
     * customerId is placed into the URL path.
     */
    @GET("ticket/pickups/approve_record/{customerId}")
    fun getCustomerInfo(@Path("customerId") customerId: String): Call<ResponseData<AuthenticationData>>

    @GET("ticket/pickups/approve_record/upload_photos")
    fun approveUpload(@Query("fileName") fileName: String): Call<ResponseData<ImagePreData>>

    @POST("ticket/pickups/approve_record/add")
    fun approveRecord(@Body body: ApproveBody): Call<ResponseData<ApproveAddBody>>
}
