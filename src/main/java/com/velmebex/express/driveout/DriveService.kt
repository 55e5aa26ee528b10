/*
 * Declares the Retrofit HTTP endpoints for van trips: station lists, arrival and outbound proofs,
 * photo upload preparation, loading, attendance, abnormal events, unloading and missing-parcel
 * reports. Each method only builds a Call, and no request is sent until the caller executes or
 * enqueues it. Path placeholders are filled from @Path arguments, @Query arguments are appended as
 * query parameters, and every path is relative to the Retrofit base URL.
 */
package com.velmebex.express.driveout

import com.velmebex.core.net.BaseResponse
import com.velmebex.core.net.ResponseData
import com.velmebex.core.net.ResponseListData
import com.velmebex.express.parcel.data.ArrivalWarehouseScanDtos
import com.velmebex.express.parcel.data.OutReturnData
import com.velmebex.express.parcel.data.StationInfo
import com.velmebex.express.reimbursement.ImagePreData
import com.velmebex.express.reimbursement.TakePhotoStateData

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface DriveService {

    /**
     * Takes a line id but yields the StationInfo list for that line, wrapped in ResponseListData.
     */
    @GET("fleet/van/line/store/{lineId}")
    fun getLineId(@Path("lineId") lineId: String): Call<ResponseListData<StationInfo>>

    /**
     * This and the next two proof lookups all return OutProofData and differ only in path, each
     * sending isFromScanner as a query flag.
     */
    @GET("fleet/proof/limit_arrival_warehouse/{id} ")
    fun getArrivalProofData(@Path("id") id: String, @Query("isFromScanner") isFromScanner: Boolean): Call<ResponseData<OutProofData>>

    @GET("fleet/proof/{id}")
    fun getOutProofData(@Path("id") id: String, @Query("isFromScanner") isFromScanner: Boolean): Call<ResponseData<OutProofData>>

    @GET("fleet/proof/limit_shipment_warehouse/{id}")
    fun getOutScanProofData(@Path("id") id: String, @Query("isFromScanner") isFromScanner: Boolean): Call<ResponseData<OutProofData>>

    /**
     * Like the other fileName GETs, this sends only the name and gets ImagePreData back, so image
     * bytes never pass through this interface.
     */
    @GET("fleet/proof/upload_photos")
    fun uploadPrefere(@Query("fileName") fileName: String): Call<ResponseData<ImagePreData>>

    @GET("fleet/proof/outbound/upload_photo")
    fun uploadOutBountPrefere(@Query("fileName") fileName: String): Call<ResponseData<ImagePreData>>

    @GET("fleet/inbound/unusual/upload_photos")
    fun uploadOutUnusualPhoto(@Query("fileName") fileName: String): Call<ResponseData<ImagePreData>>


    @POST("fleet/proof/outbound/new/{id}")
    fun closeCar(@Path("id") id: String, @Body body: CloseCarBody): Call<ResponseData<Any>>

    @POST("parcels/shipment_warehouse/check_wrong_log")
    fun sendCheckWrong(@Body body: ParcelOutCheckBody): Call<ResponseData<Any>>

    /**
     * Its path equals that of needTakePhoto without the /pre suffix, and the scanner flag is sent
     * as a query parameter alongside the body.
     */
    @POST("fleet/proof/inBound/attendance/{id}")
    fun inBoundAttendance(@Path("id") id:String, @Query("isFromScanner") isFromScanner: Boolean, @Body body:AttendanceImageBody?): Call<ResponseData<CarAttendanceData>>

    @POST("fleet/proof/inbound/unload/{id}")
    fun carInbound(@Path("id") id:String, @Body body: OpenCarBody): Call<ResponseData<CarAttendanceData>>

    @GET("fleet/inbound/attendance/upload_photos")
    fun uploadPicture(@Query("fileName") fileName:String): Call<ResponseData<ImagePreData>>

    @GET("fleet/abnormal/proof/{id}")
    fun getCarProof(@Path("id") id:String):Call<ResponseData<CarEventBean>>

    @POST("fleet/abnormal/add")
    fun addCarEvent(@Body body:CarEventBody):Call<ResponseData<BaseResponse>>

    @GET("fleet/abnormal/upload_photos")
    fun uploadEventPicture(@Query("fileName") fileName: String): Call<ResponseData<ImagePreData>>

    @GET("fleet/proof/store_parcel/{id}")
    fun getOutScanList(@Path("id") id: String): Call<ResponseListData<OutReturnData>>

    /**
     * FinishUnloadBody carries the proof id and routing timestamps taken when the body is
     * constructed, not when the call runs.
     */
    @POST("parcels/end_of_unloading")
    fun finishUnload(@Body body: FinishUnloadBody): Call<ResponseData<Any>>

    @GET("fleet/proof/dst_parcel_detail/{proof_id}")
    fun getAlreadyArrived(@Path("proof_id") proofId:String):Call<ResponseData<ArrivalWarehouseScanDtos>>

    /**
     * Both missing-parcel reports put the parcel number into the path, the first under pack and
     * the second under parcels.
     */
    @POST("pack/{pno}/unseal_no_parcel")
    fun unpackUploadNotFind(@Path("pno") pno:String, @Body body:UnPackUploadNotFindBody):Call<ResponseData<Any>>

    @POST("parcels/{pno}/have_hair_scan_no_to")
    fun arrivedUploadNotFind(@Path("pno") pno:String, @Body body:ArrivedUploadNotFindBody):Call<ResponseData<Any>>

    @GET("fleet/proof/inBound/attendance/{id}/pre")
    fun needTakePhoto(@Path("id") id:String):Call<ResponseData<TakePhotoStateData>>
}
