/*
 * Declares the Retrofit calls for the delivery-task flow. They cover loading one delivery ticket,
 * recording and reading phone contacts, fetching photo upload targets, payment QR data, and a
 * credit-payment check, pay and result query. They also cover confirming, scan-checking and
 * marking a parcel, and a store pick-up push. Each method only builds a Call, and nothing is sent
 * until the caller executes or enqueues it. A Call runs once, so a retry needs clone(). The
 * isFromScanner parameter of deliveryConfirm defaults to null, and Retrofit leaves out a null
 * query value, so leaving it off sends no such parameter.
 */
package com.velmebex.express.task

import com.velmebex.core.net.ResponseData
import com.velmebex.core.net.ResponseListData
import com.velmebex.express.reimbursement.ImagePreData
import com.velmebex.express.task.data.AirPayInfoData
import com.velmebex.express.task.data.CallRecordData
import com.velmebex.express.task.data.DeliveryAward
import com.velmebex.express.task.data.DeliveryConfirmRequestBody
import com.velmebex.express.task.data.DeliveryData
import com.velmebex.express.task.data.FlashPayAvailableData
import com.velmebex.express.task.data.FlashPayBody
import com.velmebex.express.task.data.FlashPayData
import com.velmebex.express.task.data.MarkRequestBoy
import com.velmebex.express.task.data.QrInfoData
import com.velmebex.express.task.data.ReportCallBody
import com.velmebex.express.task.data.TaskListResponseData

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.OfflineMode
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Path values are put into the URL template and percent-encoded. For example, getDeliveryTask(42)
 * requests ticket/delivery/42, and getCallRecord("17", 2) requests
 * ticket/staff/17/get_phone_contact?ticketType=2, relative to the base URL of the Retrofit
 * instance.
 */
interface DeliverTaskService {
    //获取任务数据
    @GET("ticket/delivery/{id}")
    fun getDeliveryTask(
        @Path("id") id: Int,

    ): Call<ResponseData<DeliveryData>>


    // 记录通话
    @POST("ticket/new_phone_contact")
    @OfflineMode(true)
    fun reportCall(
        @Body data: ReportCallBody
    ): Call<ResponseData<TaskListResponseData>>

    // 获取通话记录
    @GET("ticket/staff/{id}/get_phone_contact")
    fun getCallRecord(
        @Path("id") id: String,
        @Query("ticketType") type: Int
    ): Call<ResponseListData<CallRecordData>>

    // 获取转单通话记录
    @GET("ticket/transfer/find_phone_contact/{id}")
    fun getTransferCallRecord(
        @Path("id") id: String
    ): Call<ResponseListData<CallRecordData>>

    // 获取签收凭证图片链接
    @GET("ticket/parcels/delivery_upload_photos")
    fun signerUploadPrefer(
        @Query("fileName") fileName: String,
        @Query("ossBucketTypeName") ossBucketTypeName: String
    ): Call<ResponseData<ImagePreData>>

    /**
     * Takes the same file-name query as signerUploadPrefer but has no bucket type. Both return
     * ImagePreData, so callers can handle either result the same way.
     */
    @GET("ticket/upload_photos")
    fun tagUploadPrefer(
        @Query("fileName") fileName: String
    ): Call<ResponseData<ImagePreData>>

    // 代收款
    // scb 二维码信息
    @GET("payment/scb/qrcode_info/{pno}")
    fun getQrPayInfo(
        @Path("pno") pno: String
    ): Call<ResponseData<QrInfoData>>

    // airpay 动态二维码数据
    @GET("payment/airpay/{pno}/get_dynamic_qr")
    fun getAirPayInfo(
        @Path("pno") pno: String
    ): Call<ResponseData<AirPayInfoData>>


    // 检查号码通话状态
    @GET("message/checkPhoneCall/{phone}")
    fun getIsEmpty(
        @Path("phone") phone: String
    ): Call<ResponseData<Boolean>>

    // 多彩快付
    // 快付可用性检查
    @GET("payment/fcp/credit_available/{ticketId}")
    fun creditAvailable(
        @Path("ticketId") ticketId: Int
    ): Call<ResponseData<FlashPayAvailableData>>
    // 多彩快付支付
    @POST("payment/fcp/credit_pay")
    fun creditPay(
        @Body data: FlashPayBody
    ): Call<ResponseData<FlashPayData>>
    // 多彩快付支付结果查询
    @GET("payment/fcp/credit_pay_result/{serialNumber}")
    fun creditQueryPayResult(
        @Path("serialNumber") serialNumber: String
    ): Call<ResponseData<FlashPayData>>

    // 拍照签收
    @POST("ticket/parcels/{pno}/delivery_confirm")
    fun deliveryConfirm(
        @Path("pno") pno: String,
        @Body body: DeliveryConfirmRequestBody,
        @Query("isFromScanner") isFromScanner: Boolean? = null
    ): Call<ResponseData<DeliveryAward>>

    /**
     * A POST with no body, built only from the URL. scanCheck("P1", "P2") posts to
     * ticket/delivery/scan_check/P1?ticketPno=P2, and the answer is a bare Int inside
     * ResponseData.
     */
    @POST("ticket/delivery/scan_check/{pno}")
    fun scanCheck(
        @Path("pno") pno: String,
        @Query("ticketPno") ticketPno: String
    ): Call<ResponseData<Int>>

    /**
     * Same path and body type as TaskService.mark. The payload is typed Any, so only the
     * ResponseData wrapper has a known shape.
     */
    @POST("ticket/parcels/{pno}/mark")
    fun mark(
        @Path("pno") pno: String,
        @Body data: MarkRequestBoy,
    ): Call<ResponseData<Any>>

    // u商快递工单推送
    @POST("ticket/delivery/{id}/pick_up_store")
    fun uShopSendMessage(
        @Path("id") id: Int
    ): Call<ResponseData<Any>>
}
