/*
 * Declares Retrofit payment endpoints: reading a payment result by AirPay order id or by SCB pno,
 * and uploading payment evidence on each side. Every method returns an unexecuted Call wrapping
 * ResponseData, so the caller decides whether to enqueue or execute it.
 */
package com.velmebex.payment.api

import com.velmebex.core.net.ResponseData
import com.velmebex.express.pay.data.AirPayCredentialsBody
import com.velmebex.express.pay.data.CredentialsBody
import com.velmebex.express.pay.data.PayReturnInfo
import com.velmebex.express.reimbursement.ImagePreData
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface PayService {


    @GET("payment/airpay/{orderId}/get_order_status")
    fun getAirPayReturn(
        @Path("orderId") orderId: String)
            : Call<ResponseData<PayReturnInfo>>

    @GET("payment/scb/get_result/{pno}")
    fun getPayReturnInfo(
        @Path("pno") pno: String)
            : Call<ResponseData<PayReturnInfo>>

    @POST("payment/airpay/upload_credentials")
    fun uploadAirPayEvidenceImage(@Body body: AirPayCredentialsBody)
            : Call<ResponseData<ImagePreData>>

    @POST("payment/scb/upload_credentials")
    fun uploadEvidenceInfo(@Body body: CredentialsBody)
    : Call<ResponseData<Any>>

    /**
     * This call sends no body: only fileName goes in the query string, and an ImagePreData comes
     * back.
     */
    @GET("payment/scb/upload_photos")

    fun uploadEvidenceImage(@Query("fileName") fileName: String)
    : Call<ResponseData<ImagePreData>>
}
