/*
 * Declares the Retrofit endpoints for parcel violation reports. Three POST calls share
 * UnqualifiedPackageBody and differ only in path. A GET call passes a file name as a query
 * parameter and returns ImagePreData. All paths are relative and are resolved against the base URL
 * given to Retrofit.Builder.
 */
package com.velmebex.express.tipsoff

import com.velmebex.core.net.ResponseData
import com.velmebex.express.reimbursement.ImagePreData
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface TipsOffService {
    companion object {
        private const val api_unqualified_package = "violate/parcels/unqualified_package"//不合格件举报
        private const val api_over_size = "violate/parcels/over_size"//超尺寸
        private const val api_more_ticket = "violate/parcels/more_ticket"//多单
        private const val api_image_pre = "violate/parcels/images/upload"//图片上传
    }

    @POST(api_unqualified_package)
    fun unqualifiedPackage(@Body body: UnqualifiedPackageBody): Call<ResponseData<Any>>

    @POST(api_over_size)
    fun overSize(@Body body: UnqualifiedPackageBody): Call<ResponseData<Any>>

    @POST(api_more_ticket)
    fun moreTickets(@Body body: UnqualifiedPackageBody): Call<ResponseData<Any>>

    /**
     * Sent as a GET with the name in the query string, e.g. ?fileName=a.jpg.
     */
    @GET(api_image_pre)
    fun upLoadImage(@Query("fileName") fileName: String): Call<ResponseData<ImagePreData>>

}
