/*
 * Prints the one parcel given to the constructor and always forces PrintParamsData(true). After a
 * successful print, it reports the parcel's pno to the server through a Retrofit ParcelService
 * built on the shared OkHttp client.
 */
package com.velmebex.express.print

import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.NetWorkService
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.parcel.ParcelService
import com.velmebex.express.parcel.data.ReportPrintData
import com.velmebex.express.task.data.ParcelData
import com.velmebex.express.task.data.PrintParamsData
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

open class PrintActionImpl(
        context: LoggingFragment,
        private val mParcelInfo: ParcelData) : PrintBaseAction(context) {
    override suspend fun afterPrint(data: ParcelData, result: Boolean) {
        // A failed print reports nothing; the report response is awaited, but its value is not
        // used.
        if (result) {
            NetWorkService.apply {
                // A new service is built on each successful print, using whatever URL fetchCallUrl
                // returns at that moment.
                Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build()
                    .create(ParcelService::class.java)
                    .reportPrint(data.pno, ReportPrintData())
                    .awaitFlashResponse()
            }
        }
    }

    override suspend fun getParcelData(): ParcelData? {
        return mParcelInfo
    }
    override suspend fun printWrapper(
        state: PrintState,
        data: ParcelData?,
        param: PrintParamsData?
    ) {
        // The caller's param is discarded in favour of PrintParamsData(true), while state and data
        // pass through unchanged.
        super.printWrapper(state, data, PrintParamsData(true))
    }
}
