/*
 * Declares the Retrofit endpoints for parcel scans, packs, pickups, weight changes, printing and
 * handovers. Each method returns an unexecuted Call whose payload is wrapped in ResponseData for
 * one object or ResponseListData for a list. Parcel, pack and ticket identifiers go into the URL
 * through Path, and flags such as isFromScanner go into the query string; Retrofit leaves a null
 * Query argument out of the URL. Request objects are serialized from the Body parameter by the
 * converter configured on the Retrofit instance. Several scan, print and handover writes carry
 * OfflineMode(true), while others such as the arrival cancel do not.
 */
package com.velmebex.express.parcel

import com.velmebex.core.net.BaseResponse
import com.velmebex.core.net.ResponseData
import com.velmebex.core.net.ResponseListData
import com.velmebex.express.driveout.ArriveBody
import com.velmebex.express.driveout.CancelOutBody
import com.velmebex.express.driveout.ProofWeightInfo
import com.velmebex.express.funds.data.MaterialSellDetail
import com.velmebex.express.pack.data.ValidPackData
import com.velmebex.express.parcel.data.ArrivalWarehouseData
import com.velmebex.express.parcel.data.CalculateBody
import com.velmebex.express.parcel.data.CalculateResponse
import com.velmebex.express.parcel.data.CarOperationInfo
import com.velmebex.express.parcel.data.ChangWeightBody
import com.velmebex.express.parcel.data.ChangeAddressBody
import com.velmebex.express.parcel.data.ChangeWeightData
import com.velmebex.express.parcel.data.CourierHandover
import com.velmebex.express.parcel.data.DetailBarData
import com.velmebex.express.parcel.data.DetailParcelData
import com.velmebex.express.parcel.data.DetainedBody
import com.velmebex.express.parcel.data.DifficultBody
import com.velmebex.express.parcel.data.DifficultDamageUploadBody
import com.velmebex.express.parcel.data.ExceptionInfo
import com.velmebex.express.parcel.data.FillNoIdReturn
import com.velmebex.express.parcel.data.FlagReasonReturn
import com.velmebex.express.parcel.data.LineDataInfo
import com.velmebex.express.parcel.data.OpenPackageBody
import com.velmebex.express.parcel.data.OperateTime
import com.velmebex.express.parcel.data.OperateTimeNew
import com.velmebex.express.parcel.data.OutReturnData
import com.velmebex.express.parcel.data.OutScanBody
import com.velmebex.express.parcel.data.PackBody
import com.velmebex.express.parcel.data.PackageInfoReturn
import com.velmebex.express.parcel.data.ParcelInfoData
import com.velmebex.express.parcel.data.QuickBeforePickupReturn
import com.velmebex.express.parcel.data.QuickBody
import com.velmebex.express.parcel.data.QuickPickupData
import com.velmebex.express.parcel.data.QuickPickupReturn
import com.velmebex.express.parcel.data.ReceiveBody
import com.velmebex.express.parcel.data.ReceiveReturnData
import com.velmebex.express.parcel.data.ReplacePrintBody
import com.velmebex.express.parcel.data.ReportPrintData
import com.velmebex.express.parcel.data.ReserveReturnData
import com.velmebex.express.parcel.data.SellMaterialBody
import com.velmebex.express.parcel.data.SortingPackageInfo
import com.velmebex.express.parcel.data.StationInfo
import com.velmebex.express.parcel.data.StoreNameAndAbbreviation
import com.velmebex.express.parcel.data.T2ScannerBody
import com.velmebex.express.parcel.data.UpImageData
import com.velmebex.express.parcel.data.ValidateResData
import com.velmebex.express.reimbursement.ImagePreData
import com.velmebex.express.task.data.CallRecordData
import com.velmebex.express.task.data.ChangeAddressGetInfo
import com.velmebex.express.task.data.DeliveryData
import com.velmebex.express.task.data.ParcelData
import com.velmebex.express.task.data.PickupBody
import com.velmebex.express.task.data.PickupData
import com.velmebex.express.task.data.PickupDetailData
import com.velmebex.express.task.data.PickupReturnData
import com.velmebex.express.task.data.PkgInfo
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
 * Retrofit generates the implementation from these annotations at runtime; each returned Call can
 * be executed or enqueued only once, so a retry needs clone().
 */
interface ParcelService {

    /**
     * pno fills the path and OutScanBody is the payload; isFromScanner is non-null here, so the
     * flag is always present in the query.
     */
    @OfflineMode(true)
    @POST("parcels/{pno}/shipment_warehouse_scan")
    fun outWarehouseScan(
        @Path("pno") pno: String,
        @Body body: OutScanBody,
        @Query("isFromScanner") isFromScanner: Boolean
    ): Call<ResponseData<OutReturnData>>

    /**
     * Reverses an outbound scan with CancelOutBody but sends no scanner flag; the data part is
     * typed Any, so only the ResponseData envelope is typed.
     */
    @OfflineMode(true)
    @POST("parcels/{pno}/cancel_shipment_warehouse")
    fun cancelWarehouseScan(
        @Path("pno") pno: String,
        @Body body: CancelOutBody
    ) : Call<ResponseData<Any>>

    /**
     * When the caller omits time, Kotlin builds a fresh OperateTime() before Retrofit sees the
     * argument, so this overload always sends a body and never a query flag.
     */
    @OfflineMode(true)
    @POST("parcels/{pno}/arrival_warehouse_scan")
    fun arrivalWarehouseScan(
        @Path("pno") pno: String,
        @Body time: OperateTime = OperateTime(),
    ): Call<ResponseData<ArrivalWarehouseData>>

    /**
     * Shares the path and response type with the overload above; isFromScanner is nullable, so
     * passing null drops the parameter rather than sending false.
     */
    @OfflineMode(true)
    @POST("parcels/{pno}/arrival_warehouse_scan")
    fun arrivalWarehouseScan(
        @Path("pno") pno: String,
        @Body body: ArriveBody,
        @Query("isFromScanner") isFromScanner: Boolean?
    ): Call<ResponseData<ArrivalWarehouseData>>

    /**
     * Uses the same ArriveBody and ArrivalWarehouseData as the arrival scan, but has no
     * OfflineMode marker and no scanner flag.
     */
    @POST("parcels/{pno}/cancel_arrival_warehouse_scan")
    fun arrivalCancelWarehouseScan(
        @Path("pno") pno: String,
        @Body body: ArriveBody,
    ): Call<ResponseData<ArrivalWarehouseData>>

    /**
     * Detain scan whose reply is parsed as ReserveReturnData; getFlagReasonReserve reads marker
     * info under the same detain_warehouse path.
     */
    @POST("parcels/{pno}/detain_warehouse")
    fun reserveWarehouseScan(
        @Path("pno") pno: String,
        @Body body: DetainedBody,
        @Query("isFromScanner") isFromScanner: Boolean,
    ) : Call<ResponseData<ReserveReturnData>>

    /**
     * This and storeKeeperPickupWarehouseScan share ReceiveBody and ReceiveReturnData, so a change
     * to either data class affects both endpoints.
     */
    @OfflineMode(true)
    @POST("parcels/{pno}/receive_warehouse_scan")
    fun receiveWarehouseScan(
        @Path("pno") pno: String,
        @Body body: ReceiveBody,
        @Query("isFromScanner") isFromScanner: Boolean
    ): Call<ResponseData<ReceiveReturnData>>

    @OfflineMode(true)
    @POST("parcels/{pno}/storekeeper_pickup_warehouse ")
    fun storeKeeperPickupWarehouseScan(
        @Path("pno") pno: String,
        @Body body: ReceiveBody,
        @Query("isFromScanner") isFromScanner: Boolean
    ) : Call<ResponseData<ReceiveReturnData>>

    /**
     * POST with no body: only pno and the scanner flag are sent, and the reply reuses
     * ReceiveReturnData like the receive scans.
     */
    @POST("parcels/{pno}/pickup_ishave_weigh")
    fun courierPickupWeightGetParcelDetail(
        @Path("pno")pno: String,
        @Query("isFromScanner")isFromScanner: Boolean
    ) : Call<ResponseData<ReceiveReturnData>>

    /**
     * Pickup without an existing task; the entire request is the PickupBody payload, with no path
     * or query values.
     */
    @POST("ticket/pickups/parcel")
    fun noTaskPickup(@Body body: PickupBody) : Call<ResponseData<FillNoIdReturn>>


    /**
     * Keyed by a generic code instead of pno; isFromScanner is nullable and omitted when null.
     */
    @GET("parcels/{code}/scavenging_address")
    fun getDetailInfo(
        @Path("code") code: String,
        @Query("isFromScanner") isFromScanner: Boolean?,
    ): Call<ResponseData<ChangeAddressGetInfo>>

    @GET("ticket/parcels/{pno}/get_ticket_delivery_info")
    fun getDeliveryId(
        @Path("pno")pno: String,
        @Query("isFromScanner")isFromScanner: Boolean
    ) : Call<ResponseData<DeliveryData>>

    /**
     * Courier-side weight change via PATCH; changeWeight below sends the same ChangWeightBody to a
     * storekeeper path and gets the same ChangeWeightData back, so the two differ only by URL.
     */
    @PATCH("parcels/{pno}/courier_ticketpick_update_weight")
    fun courierPickupChangeWeight(
        @Path("pno")pno: String,
        @Body body: ChangWeightBody
    ) : Call<ResponseData<ChangeWeightData>>

    @PATCH("parcels/{pno}/store_keeper_update_weight")
    fun changeWeight(
        @Path("pno")pno: String,
        @Body body: ChangWeightBody
    ) : Call<ResponseData<ChangeWeightData>>

    /**
     * clientId and ticketPickupId default to null and are then left off the URL. Because
     * isFromScanner has no default but follows a defaulted parameter, a caller that skips clientId
     * must name it. For example, checkBarCode(code, isFromScanner = true,
     * specialCustomerTypeCategory = null) sends only isFromScanner=true.
     */
    @GET("t3/verify/{parcelBarCode}")
    fun checkBarCode(
        @Path("parcelBarCode")parcelBarCode: String,
        @Query("clientId")clientId: String? = null,
        @Query("isFromScanner")isFromScanner: Boolean,
        @Query("specialCustomerTypeCategory") specialCustomerTypeCategory: Int?,
        @Query("ticketPickupId")ticketPickupId: Long? = null
    ): Call<ResponseData<ValidateResData>>

    // 寄件改完地址后重新打印
    @GET("replacement/printSingle/{parcelBarCode}")
    fun changeParcelOrder(
        @Path("parcelBarCode") parcelBarCode: String
    ): Call<ResponseData<ParcelData>>

    /**
     * Posts ChangeAddressBody to the single-print path and returns ParcelData, the same type
     * changeParcelOrder returns.
     */
    @POST("parcels/print_single")
    fun editSaveAddress(@Body body: ChangeAddressBody) : Call<ResponseData<ParcelData>>


    /**
     * Sends only the file name; the reply is the ImagePreData type also returned by
     * difficultUploadPhoto and quickUploadImage.
     */
    @GET("fleet/proof/outbound/upload_photo")
    fun storeChangeWeightUploadImage(@Query("fileName")fileName: String) : Call<ResponseData<ImagePreData>>

    /**
     * Looks up a headless number hno and types the data as Any, so callers read the raw result
     * themselves; the scanner flag defaults to null and is then omitted.
     */
    @GET("headless/{hno}/find_area")
    fun getPackageInfoArea(
        @Path("hno") hno: String,
        @Query("isFromScanner")isFromScanner: Boolean? = null
    ) : Call<ResponseData<Any>>


    /**
     * This, getUnpackPackageInfo, checkOpenPackage and checkInvalidOpenPackage all return
     * PackageInfoReturn for a packNo on different paths; only the two unseal checks require the
     * scanner flag.
     */
    @GET("pack/get_pack/{packNo}")
    fun getPackageInfo(
        @Path("packNo") packNo: String,
        @Query("isFromScanner")isFromScanner: Boolean? = null,
    ): Call<ResponseData<PackageInfoReturn>>

    /**
     * Returns ResponseListData because a name search can match several stores.
     */
    @GET("pack/search/{name}")
    fun searchStore(@Path("name") name: String): Call<ResponseListData<StoreNameAndAbbreviation>>


    /**
     * storeName defaults to null, in which case the request carries no query string at all.
     */
    @GET("ticket/next_store")
    fun getNextList(@Query("storeName") storeName: String? = null): Call<ResponseListData<StationInfo>>

    @GET("pack/get_unpack/{packNo}")
    fun getUnpackPackageInfo(
        @Path("packNo") packNo: String
    ): Call<ResponseData<PackageInfoReturn>>


    @GET("pack/unseal/verify/{packNo}")
    fun checkOpenPackage(
        @Path("packNo") packNo: String,
        @Query("isFromScanner")isFromScanner: Boolean
    ): Call<ResponseData<PackageInfoReturn>>


    @GET("pack/unseal/pack_verify/{packNo}")
    fun checkInvalidOpenPackage(
        @Path("packNo") packNo: String,
        @Query("isFromScanner")isFromScanner: Boolean
    ): Call<ResponseData<PackageInfoReturn>>


    /**
     * Keyed by a sorting number rather than a pack number, and returns SortingPackageInfo.
     */
    @GET("pack/get_sorting/{sortingNo}")
    fun getSortingExportInfo(
        @Path("sortingNo") sortingNo: String,
        @Query("isFromScanner")isFromScanner: Boolean
    ): Call<ResponseData<SortingPackageInfo>>

    /**
     * Unseal and seal below both post a body and type the data as Any, so only the envelope is
     * typed.
     */
    @POST("pack/unseal")
    fun completeOpen(
        @Body body: OpenPackageBody
    ): Call<ResponseData<Any>>

    @POST("pack/seal")
    fun completePack(
        @Body body: PackBody
    ): Call<ResponseData<Any>>

    /**
     * Unlike the other pack lookups, this returns ValidPackData from the pack data package.
     */
    @GET("pack/valid/search/{packNo}")
    fun toCheckPack(
        @Path("packNo") packNo: String,
        @Query("isFromScanner") isFromScanner: Boolean
    ): Call<ResponseData<ValidPackData>>

    /**
     * The _v0 readers mirror getParcelDetail and getParcelInfo with the same response types; this
     * one sends no scanner flag at all.
     */
    @GET("parcels_v0/{pno}")
    fun getParcelDetailV0(@Path("pno") pno: String): Call<ResponseData<DetailParcelData>>

    @GET("parcels/{param}/find_v0")
    fun getParcelInfoV0(
        @Path("param") param: String,
        @Query("isFromScanner") isFromScanner: Boolean
    ): Call<ResponseData<ParcelInfoData>>


    /**
     * isFromScanner is nullable here, so null omits it, whereas getParcelInfo below always sends
     * it.
     */
    @GET("parcels/{pno}")
    fun getParcelDetail(
        @Path("pno") pno: String,
        @Query("isFromScanner") isFromScanner: Boolean?
    ): Call<ResponseData<DetailParcelData>>


    /**
     * The path segment is a generic param, not necessarily a pno, and the reply is the shorter
     * ParcelInfoData.
     */
    @GET("parcels/{param}/find")
    fun getParcelInfo(
        @Path("param") param: String,
        @Query("isFromScanner") isFromScanner: Boolean
    ): Call<ResponseData<ParcelInfoData>>

    /**
     * Returns a list of phone contact records for one parcel.
     */
    @GET("ticket/{pno}/get_phone_contact")
    fun getCallRecord(@Path("pno") pno: String): Call<ResponseListData<CallRecordData>>

    /**
     * This and difficultUploadPrefer declare the same GET path, query and response type, so both
     * issue an identical request.
     */
    @GET("parcels/difficult_upload_photo")
    fun difficultUploadPhoto(@Query("fileName") fileName: String): Call<ResponseData<ImagePreData>>

    @GET("parcels/difficult_upload_photo")
    fun difficultUploadPrefer(@Query("fileName") fileName: String): Call<ResponseData<ImagePreData>>

    /**
     * Reads a fleet proof by id; getOverloadingWeight reads the loading weight under the same
     * proof id.
     */
    @GET("fleet/proof/{id}")
    fun getCarOperationInfo(@Path("id") id: String): Call<ResponseData<CarOperationInfo>>


    /**
     * difficultHandOver and problemSubmission send the same DifficultBody to different pno paths;
     * ParcelRepository exposes only problemSubmission, through its data source.
     */
    @POST("parcels/{pno}/difficulty_handover")
    fun difficultHandOver(
        @Path("pno") pno: String,
        @Body body: DifficultBody
    ): Call<ResponseData<Any>>

    @POST("parcels/{pno}/problem_submission")
    fun problemSubmission(
        @Path("pno") pno: String,
        @Body body: DifficultBody
    ): Call<ResponseData<Any>>


    /**
     * The marker-info readers all return FlagReasonReturn; only this one takes the scanner flag,
     * and the rest differ by path prefix (ticket, detain_warehouse, difficulty).
     */
    @GET("parcels/{pno}/marker_info")
    fun getFlagReasonAll(
        @Path("pno") pno: String,
        @Query("isFromScanner") isFromScanner: Boolean
    ): Call<ResponseData<FlagReasonReturn>>

    @GET("ticket/parcels/{pno}/marker_info")
    fun getFlagReason(@Path("pno") pno: String): Call<ResponseData<FlagReasonReturn>>

    @GET("parcels/{pno}/detain_warehouse/marker_info")
    fun getFlagReasonReserve(@Path("pno") pno: String): Call<ResponseData<FlagReasonReturn>>

    @GET("parcels/{pno}/difficulty_marker_info")
    fun getFlagReasonDifficult(@Path("pno") pno: String): Call<ResponseData<FlagReasonReturn>>

    /**
     * Takes no arguments and returns every line as a list.
     */
    @GET("fleet/van/line")
    fun getLineData(): Call<ResponseListData<LineDataInfo>>

    @GET("fleet/proof/{id}/loading_weight")
    fun getOverloadingWeight(@Path("id") id: String): Call<ResponseData<ProofWeightInfo>>


    /**
     * ParcelRepository.damageUpload takes the same DifficultDamageUploadBody type that this posts.
     */
    @POST("parcels/difficulty_damaged_upload")
    fun difficultyDamagedUpload(@Body body: DifficultDamageUploadBody): Call<ResponseData<Any>>

    @POST("")
    fun confirmHandover(): Call<ResponseData<Any>>

    /**
     * Retrofit throws when a Path value is null, so clientId needs a value at run time; each null
     * Query argument is simply left out.
     */
    @GET("ticket/pickup_list/{clientId}")
    fun getPickupArea(
        @Path("clientId") clientId: String?,
        @Query("pickupCategory")pickupCategory: Int?,
        @Query("srcDetailAddress")srcDetailAddress: String?,
        @Query("kaWarehouseId")kaWarehouseId: String?
    ): Call<ResponseListData<PickupData>>

    /**
     * Records a material sale and returns its MaterialSellDetail.
     */
    @POST("staff/material/sold")
    fun sellMaterial(@Body body: SellMaterialBody): Call<ResponseData<MaterialSellDetail>>

    /**
     * getPrintInfo reads printable ParcelData, and reportPrint below posts ReportPrintData under
     * the parcels path with OfflineMode(true).
     */
    @GET("parcel_print/{pno}")
    fun getPrintInfo(@Path("pno") pno: String): Call<ResponseData<ParcelData>>

    @OfflineMode(true)
    @POST("parcels/{pno}/print")
    fun reportPrint(
        @Path("pno") pno: String,
        @Body body: ReportPrintData
    ): Call<ResponseData<Any>>

    /**
     * Keyed by pkgCode like checkIdHavePick, which returns PkgInfo instead of ParcelData.
     */
    @GET("replacement/{pkgCode}/print")
    fun printT3Parcel(@Path("pkgCode") pkgCode: String): Call<ResponseData<ParcelData>>

    /**
     * updateImage posts the same UpImageData shape under t3 instead of replacement.
     */
    @POST("replacement/upload_image")
    fun uploadImage(@Body body: UpImageData): Call<ResponseData<Any>>

    @GET("replacement/abnormal_list")
    fun getExceptionList(): Call<ResponseListData<ExceptionInfo>>

    /**
     * Only pno is sent; there is no body.
     */
    @POST("parcels/{pno}/auto_pickup_canceled_parcel")
    fun pickupCancel(@Path("pno") pno: String): Call<ResponseData<Any>>

    /**
     * Creates a parcel from T2ScannerBody and returns PickupReturnData.
     */
    @POST("ticket/t2/create_parcel")
    fun createT2(@Body body: T2ScannerBody): Call<ResponseData<PickupReturnData>>

    @POST("parcels/replace_printing")
    fun replacePrinting(@Body body: ReplacePrintBody): Call<ResponseData<ParcelData>>

    @GET("replacement/valid_upload/{pkgCode}")
    fun checkIdHavePick(@Path("pkgCode") pkgCode: String): Call<ResponseData<PkgInfo>>

    /**
     * ticketPickupId is an Int here, a String in completeQuickPick and a Long in checkBarCode, so
     * callers convert to each signature.
     */
    @GET("replacement/{ticketPickupId}/printReceipt")
    fun printReturn(@Path("ticketPickupId") ticketPickupId: Int): Call<ResponseData<QuickPickupData>>

    /**
     * A mobile number can match several customers, hence the list; getCustomerInfoByClientId
     * returns a single UserProfile.
     */
    @GET("t3/customers/{mobile}")
    fun getCustomerInfo(@Path("mobile") mobile: String): Call<ResponseListData<UserProfile>>

    @GET("lazada/customer_info/{clientId}")
    fun getCustomerInfoByClientId(@Path("clientId") clientId: String): Call<ResponseData<UserProfile>>

    /**
     * Returns CalculateResponse for the posted CalculateBody.
     */
    @POST("parcel_amount/online/calculate")
    fun calculatePrice(@Body body: CalculateBody): Call<ResponseData<CalculateResponse>>

    @GET("t3/find/{pno}")
    fun getBarParcelData(@Path("pno") pno: String): Call<ResponseData<DetailBarData>>

    /**
     * modifyParcel, quickPickCreateBefore and quickPickCreate all post QuickBody; the before call
     * returns QuickBeforePickupReturn, while the others and deleteParcel return QuickPickupReturn.
     */
    @POST("t3/update")
    fun modifyParcel(@Body quickBody: QuickBody): Call<ResponseData<QuickPickupReturn>>

    /**
     * getQuickList and getUncompletedList both return PickupDetailData, one for a given id and the
     * other with no arguments.
     */
    @GET("t3/pickup/{id}/detail")
    fun getQuickList(@Path("id") id: String): Call<ResponseData<PickupDetailData>>

    @GET("t3/get_unfinished_pickup")
    fun getUncompletedList(): Call<ResponseData<PickupDetailData>>

    @POST("t3/finish/{ticketPickupId}")
    fun completeQuickPick(@Path("ticketPickupId") ticketPickupId: String): Call<ResponseData<Any>>

    @POST("t3/cancel/{pno}")
    fun deleteParcel(@Path("pno") pno: String): Call<ResponseData<QuickPickupReturn>>

    @POST("t3/create_parcel_before")
    fun quickPickCreateBefore(@Body quickBody: QuickBody): Call<ResponseData<QuickBeforePickupReturn>>

    @POST("t3/create_parcel")
    fun quickPickCreate(@Body quickBody: QuickBody): Call<ResponseData<QuickPickupReturn>>

    /**
     * 获取图片上传的token
     */
    @GET("t3/upload_photos")
    fun quickUploadImage(@Query("fileName") fileName: String): Call<ResponseData<ImagePreData>>

    /**
     * 更新图片后提交到业务服务器
     */
    @POST("t3/kit_upload_image")
    fun updateImage(@Body bodyUp: UpImageData): Call<ResponseData<Any>>

    /**
     * staffInfoId is sent as an Int query value, and the data is a BaseResponse inside
     * ResponseData.
     */
    @GET("account/staff_check")
    fun handoverScanVerify(@Query("staffInfoId") staffInfoId: Int): Call<ResponseData<BaseResponse>>

    /**
     * Retrofit does not depend on annotation order; keeperHandoverScan below takes the same
     * OperateTimeNew body, flag and CourierHandover reply, and differs only by path.
     */
    @POST("parcels/{pno}/delivery_ticket_creation_scan")
    @OfflineMode(true)
    // 提件员交接到仓管
    fun handoverScan(@Path("pno") pno: String, @Body body: OperateTimeNew,
                     @Query("isFromScanner") isFromScanner: Boolean
    ): Call<ResponseData<CourierHandover>>

    // 仓管交接给主管
    @POST("parcels/{pno}/store_keeper_delivery_scan_to_staff")
    @OfflineMode(true)
    fun keeperHandoverScan(@Path("pno") pno: String, @Body body: OperateTimeNew,
                           @Query("isFromScanner") isFromScanner: Boolean
    ): Call<ResponseData<CourierHandover>>

}
