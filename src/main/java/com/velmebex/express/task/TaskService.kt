/*
 * Declares the Retrofit endpoints behind the task screens. They cover the task list, upload
 * targets for proof, cancel and vehicle photos, call-record upload and lookup, marking, the
 * delivery pre-check and confirm, and transfers. They also cover exchange and return-receipt
 * parcels, ka and ordinary pickup actions, customer and cancel-reason lists, SLA and promotion
 * lookups, and a courier weight change. Each method only builds a Call, which goes out once
 * executed or enqueued. The two uploadCallRecord overloads differ only in body type, so the class
 * of the argument selects the endpoint.
 */
package com.velmebex.express.task

import com.velmebex.core.net.ResponseData
import com.velmebex.core.net.ResponseListData
import com.velmebex.express.lazada.LazadaReturnReason
import com.velmebex.express.lazada.ShopeeReason
import com.velmebex.express.parcel.data.CancelReturnData
import com.velmebex.express.parcel.data.ChangWeightBody
import com.velmebex.express.parcel.data.ChangeWeightData
import com.velmebex.express.parcel.data.KaPickupBody
import com.velmebex.express.parcel.data.ValidateResData
import com.velmebex.express.reimbursement.ImagePreData
import com.velmebex.express.task.data.AddressData
import com.velmebex.express.task.data.CallRecordData
import com.velmebex.express.task.data.ChangeInfoReturn
import com.velmebex.express.task.data.ColleagueData
import com.velmebex.express.task.data.ColleagueDataPickup
import com.velmebex.express.task.data.DeliveryAward
import com.velmebex.express.task.data.DeliveryConfirmRequestBody
import com.velmebex.express.task.data.DeliveryInfo
import com.velmebex.express.task.data.KeeperUploadCallRecordBody
import com.velmebex.express.task.data.MarkRequestBoy
import com.velmebex.express.task.data.ParcelData
import com.velmebex.express.task.data.PickupBody
import com.velmebex.express.task.data.PickupCancelBody
import com.velmebex.express.task.data.PickupCancelResponse
import com.velmebex.express.task.data.PickupChangeTimeBody
import com.velmebex.express.task.data.PickupDetailData
import com.velmebex.express.task.data.PickupMarkBoy
import com.velmebex.express.task.data.PickupReturnData
import com.velmebex.express.task.data.PickupTransferRequestBody
import com.velmebex.express.task.data.PickupTransferStoreData
import com.velmebex.express.task.data.PromoteData
import com.velmebex.express.task.data.QrInfoData
import com.velmebex.express.task.data.RecommendAddressData
import com.velmebex.express.task.data.RejectAmountData
import com.velmebex.express.task.data.RejectBody
import com.velmebex.express.task.data.ReportCallBody
import com.velmebex.express.task.data.SlaBody
import com.velmebex.express.task.data.SlaResponseData
import com.velmebex.express.task.data.TaskListResponseData
import com.velmebex.express.task.data.TransferRequestBody
import com.velmebex.express.task.data.TransferReturnData
import com.velmebex.express.task.data.UploadCallRecordBody
import com.velmebex.express.task.data.UserProfile

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.OfflineMode
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Most pickup actions take an Int id in the path; for example, pickupConfirm(5, body) posts to
 * ticket/pickups/5/confirm. getPickupDetail takes that same segment as a String.
 */
interface TaskService {


    //    获取任务列表
    @GET("ticket/simplified_list")
    fun getTaskList(
        @Query("abnormal_state") abnormalState: Int,

    ): Call<ResponseData<TaskListResponseData>>

    //获取凭证图片链接
    @GET("ticket/parcels/delivery_upload_photos")
    fun signerUploadPrefer(
        @Query("fileName") fileName: String,
        @Query("ossBucketTypeName") ossBucketTypeName: String,
    ): Call<ResponseData<ImagePreData>>

    /**
     * Upload target for cancel-parcel photos. It sends only a file name and returns ImagePreData,
     * like the other upload-photo calls here.
     */
    @GET("ticket/cancel_parcel/upload")
    fun getImageUploadData(
        @Query("fileName") fileName: String,
    ): Call<ResponseData<ImagePreData>>

    // 获取凭证图片链接
    @GET("ticket/upload_photos")
    fun tagUploadPrefer(
        @Query("fileName") fileName: String
    ): Call<ResponseData<ImagePreData>>

    // 车辆图片
    @GET("fleet/autograph/upload_photos")
    fun signerCarUploadPrefer(
        @Query("fileName") fileName: String
    ): Call<ResponseData<ImagePreData>>

    //上传通话记录
    @POST("ticket/repeated_phone_contact")
    fun uploadCallRecord(
        @Body data: UploadCallRecordBody
    ): Call<ResponseData<Any>>

    // 上传仓管通话记录
    @POST("ticket/store_keeper_phone_contact")
    @OfflineMode(true)
    fun uploadCallRecord(
        @Body data: KeeperUploadCallRecordBody
    ): Call<ResponseData<Any>>
    //上报通话
    @POST("ticket/new_phone_contact")
    @OfflineMode(true)
    fun reportCall(
        @Body data: ReportCallBody
    ): Call<ResponseData<TaskListResponseData>>

    //获取通话记录
    @GET("ticket/staff/{id}/get_phone_contact")
    fun getCallRecord(
        @Path("id") id: String,
        @Query("ticketType") type: Int
    ): Call<ResponseListData<CallRecordData>>

    // scb 二维码信息
    @GET("payment/scb/qrcode_info/{pno}")
    fun getQrPayInfo(
        @Path("pno") pno: String
    ): Call<ResponseData<QrInfoData>>

    //标记运单
    @POST("ticket/parcels/{pno}/mark")
    fun mark(
        @Path("pno") pno: String,
        @Body data: MarkRequestBoy,
    ): Call<ResponseData<Any>>

    //签收入口
    @GET("ticket/parcels/{pno}/pre_delivery_confirm")
    fun getDeliveryEnable(
        @Path("pno") pno: String,
        @Query("isFromScanner") isFromScanner: Boolean,
    ): Call<ResponseData<DeliveryInfo>>


    //签收运单
    @POST("ticket/parcels/{pno}/delivery_confirm")
    fun deliveryConfirm(
        @Path("pno") pno: String,
        @Body body: DeliveryConfirmRequestBody,
        @Query("isFromScanner") isFromScanner: Boolean? = null
    ): Call<ResponseData<DeliveryAward>>


    //运单转单
    @POST("ticket/parcels/{pno}/transfer")
    fun deliveryTransfer(
        @Path("pno") pno: String,
        @Body data: TransferRequestBody,
        @Query("isFromScanner") isFromScanner: Boolean?
    ): Call<ResponseData<Any>>

    /**
     * Sends an AddressData as the body. getAddressList returns items of the same type, so an entry
     * from that list fits this request directly.
     */
    @POST("address/recommend/addressRecommend")
    fun getRecommendAddress(
        @Body data: AddressData
    ): Call<ResponseData<RecommendAddressData>>

    /**
     * Creates an exchange parcel for pno from a PickupBody and returns the new parcel as
     * ParcelData. pickupConfirm and transportResponsePick use the same body type.
     */
    @POST("ticket/create_exchange_parcel/{pno}")
    fun changePick(
        @Path("pno") pno: String,
        @Body data: PickupBody
    ): Call<ResponseData<ParcelData>>


    /**
     * Reads exchange info for the pno that changePick uses. It is a plain GET with no body or
     * query.
     */
    @GET("ticket/get_exchange_info/{pno}")
    fun getExchangeInfo(
        @Path("pno") pno: String,
    ): Call<ResponseData<ChangeInfoReturn>>


    //任务ka取件订单
    @POST("ticket/{pno}/{ticketPickupId}")
    fun bigCusPickup(
        @Path("pno") pno: String,
        @Path("ticketPickupId") ticketId: String,
        @Body data: KaPickupBody?,
        @Query("isFromScanner") isFromScanner: Boolean,

        ): Call<ResponseData<PickupReturnData>>

    /**
     * Reads the amount data for cancelling pno. It uses the same pno segment as cancelParcel,
     * which sits on the sibling path ticket/{pno}/cancel_parcel.
     */
    @GET("ticket/{pno}/cancel_parcel_info")
    fun getRejectData(
        @Path("pno") pno: String,
    ): Call<ResponseData<RejectAmountData>>

    /**
     * Posts a RejectBody and returns CancelReturnData. Unlike deliveryTransfer, this call has no
     * isFromScanner query.
     */
    @POST("ticket/{pno}/cancel_parcel")
    fun cancelParcel(
        @Path("pno") pno: String,
        @Body data: RejectBody
    ): Call<ResponseData<CancelReturnData>>

    /**
     * Posts with no body to a single segment after ticket/. Retrofit percent-encodes the value, so
     * a pickId of "12/3" becomes ticket/12%2F3 and not a two-segment path like the one
     * bigCusPickup uses.
     */
    @POST("ticket/{ticketPickupId}")
    fun completePickup(
        @Path("ticketPickupId") pickId: String
    ): Call<ResponseData<Any>>

    /**
     * Sends no body, because the order id in the path alone names the target. The payload is
     * untyped Any.
     */
    @POST("ticket/cancel/{orderId}")
    fun cancelOrder(
        @Path("orderId") orderId: String,
    ): Call<ResponseData<Any>>

    //收件任务扫码验证
    @GET("ticket/ka_order_info/{pno}")
    fun bitCusGetInfo(
        @Path("pno") pno: String,
        @Query("isFromScanner") isFromScanner: Boolean,

        ): Call<ResponseData<ValidateResData>>

    /**
     * The element type is nullable, as in getLazadaCancelReason, so entries may be null and must
     * be filtered before use. The entries from getShopeeCancelReason are non-null.
     */
    @GET("box/cancel_pickup_reason")
    fun getBoxCancelReason(
    ): Call<ResponseListData<LazadaReturnReason?>>

    /**
     * isSrcAddress is a required query. For example, getAddressList("123", true) requests
     * address/123?isSrcAddress=true. The phone number is a path segment and is percent-encoded.
     */
    @GET("address/{phoneNumber}")
    fun getAddressList(
        @Path("phoneNumber") phoneNumber: String,
        @Query("isSrcAddress") isSrcAddress: Boolean,
    ): Call<ResponseListData<AddressData>>

    //获取ka转单取件分拣员列表
    @GET("ticket/new_transfer_dst_staffs")
    fun getPickupColleague(): Call<ResponseListData<ColleagueDataPickup>>

    //获取同事列表
    @GET("ticket/transfer_dst_staffs")
    fun getColleague(): Call<ResponseListData<ColleagueData>>

    //获取网点列表
    @GET("ticket/transfer_dst_stores")
    fun getPickuptransferStore(): Call<ResponseListData<PickupTransferStoreData>>

    //请求任务详情
    @GET("ticket/pickups/{id}")
    fun getPickupDetail(
        @Path("id") id: String
    ): Call<ResponseData<PickupDetailData>>

    /**
     * Sends no parameters and returns a list of UserProfile from lazada/drop_off/customer_infos.
     */
    @GET("lazada/drop_off/customer_infos")
    fun getLazadaDropoffUserInfos(
    ): Call<ResponseListData<UserProfile>>

    /**
     * Like getLazadaDropoffUserInfos but on lazada/customer_infos. It also returns a list of
     * UserProfile.
     */
    @GET("lazada/customer_infos")
    fun getLazadaUserInfos(
    ): Call<ResponseListData<UserProfile>>

    /**
     * Returns one UserProfile inside ResponseData, not a list.
     */
    @GET("shopee/customer_info")
    fun getShopeeUserInfos(
    ): Call<ResponseData<UserProfile>>

    /**
     * Single-profile counterpart of getLazadaUserInfos, using lazada/customer_info.
     */
    @GET("lazada/customer_info")
    fun getLazadaUserInfo(
    ): Call<ResponseData<UserProfile>>

    /**
     * The element type is non-null, so the reasons need no null filtering.
     */
    @GET("shopee/cancel_pickup_reason")
    fun getShopeeCancelReason(
    ): Call<ResponseListData<ShopeeReason>>

    /**
     * Shares its nullable element type with getBoxCancelReason, so both lists can use the same
     * handling.
     */
    @GET("lazada/cancel_pickup_reason")
    fun getLazadaCancelReason(
    ): Call<ResponseListData<LazadaReturnReason?>>


    //    派件转单   取件任务相关
    //请求运力到取件页
    @POST("ticket/pickups/{id}/new_transfer")
    fun pickupTransfer(
        @Path("id") id: Int,
        @Body data: PickupTransferRequestBody
    ): Call<ResponseData<Any>>

    //请求取件确认
    @POST("ticket/pickups/{id}/confirm")
    fun pickupConfirm(
        @Path("id") id: Int,
        @Body body: PickupBody
    ): Call<ResponseData<PickupReturnData>>

    //请求取件标记页
    @POST("ticket/pickups/{id}/mark")
    fun pickupMark(
        @Path("id") id: Int,
        @Body body: PickupMarkBoy
    ): Call<ResponseData<Any>>

    /**
     * pickupCancel(5, body) posts to ticket/pickups/5/cancel. It returns a typed
     * PickupCancelResponse, unlike pickupTransfer, pickupMark and pickupChangeTime, whose payload
     * is Any.
     */
    @POST("ticket/pickups/{id}/cancel")
    fun pickupCancel(
        @Path("id") id: Int,
        @Body data: PickupCancelBody
    ): Call<ResponseData<PickupCancelResponse>>

    /**
     * Posts a PickupChangeTimeBody to revision_time. The payload is Any, so only the ResponseData
     * wrapper has a known shape.
     */
    @POST("ticket/pickups/{id}/revision_time")
    fun pickupChangeTime(
        @Path("id") id: Int,
        @Body data: PickupChangeTimeBody
    ): Call<ResponseData<Any>>

    //记录通话

    @POST("ticket/transfer/phone_contact")
    fun reportTransferCall(
        @Body data: ReportCallBody
    ): Call<ResponseData<TaskListResponseData>>

    //    推荐网点接口
    @POST("speed_sla/sla_info_store_id")
    fun getSpeedSla(
        @Body data: SlaBody
    ): Call<ResponseData<SlaResponseData>>

    /**
     * The placeholder is client_id while the Kotlin parameter is clientId. The annotation value,
     * not the parameter name, has to match the template.
     */
    @GET("ticket/service/promotion/{client_id}")
    fun getInsureTipList(
        @Path("client_id") clientId: String
    ): Call<ResponseData<PromoteData>>

    /**
     * Creates a return-receipt parcel for pno from a PickupBody and returns ParcelData, the same
     * shape changePick returns.
     */
    @POST("ticket/create_return_receipt_parcel/{pno}")
    fun transportResponsePick(
        @Path("pno") pno: String,
        @Body body: PickupBody
    ): Call<ResponseData<ParcelData>>

    /**
     * Read side of transportResponsePick: same pno, no body, and the result comes as
     * TransferReturnData.
     */
    @GET("ticket/return_receipt_info/{pno}")
    fun getTransportResponseInfo(
        @Path("pno") pno: String,
    ): Call<ResponseData<TransferReturnData>>

    /**
     * The only PATCH here, and its path starts with parcels/ rather than ticket/.
     * courierChangeWeight("P1", body) sends PATCH parcels/P1/courier_update_weight with the
     * ChangWeightBody.
     */
    @PATCH("parcels/{pno}/courier_update_weight")
    fun courierChangeWeight(
        @Path("pno") pno: String,
        @Body changeWeight: ChangWeightBody,
    ): Call<ResponseData<ChangeWeightData>>

}
