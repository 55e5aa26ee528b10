package com.velmebex.express.report

import com.velmebex.core.net.ResponseData
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Reports of the printer in use: PrintUtils sends the serial number of each printer it connects to.
 */
interface ReportService {
    @POST("printer/sn_report")
    fun reportCallRecord(@Body body: SnReportBody): Call<ResponseData<Any>>
}
