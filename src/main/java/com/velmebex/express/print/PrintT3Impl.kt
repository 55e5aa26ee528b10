/*
 * Implements PrintBaseAction's parcel-fetch and print steps for one order, printing through
 * PrintUtils' T3 routine. getParcelData loads the parcel by order id, resubmits its address fields
 * through editSaveAddress and returns that second response's data. printParcel shows a loading
 * dialog, runs the print on Dispatchers.Default and always dismisses the dialog.
 */
package com.velmebex.express.print

import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.courier.R
import com.velmebex.express.parcel.ParcelService
import com.velmebex.express.parcel.data.ChangeAddressBody
import com.velmebex.express.task.data.ParcelData
import com.velmebex.express.task.data.PrintParamsData
import com.velmebex.widget.dialog.LoadingDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import kotlin.coroutines.coroutineContext

abstract class PrintT3Impl(context: LoggingFragment, val mOrderId: String) : PrintBaseAction(context) {

    /**
     * 获取最新数据
     */
    override suspend fun getParcelData(): ParcelData? {
        // A new Retrofit client is built for each call on the shared OkHttp instance; a null
        // response or null data makes the method return null.
        val response = Retrofit.Builder()
            .client(OKHttpWrapper.getClientInstance())
            .addConverterFactory(GsonConverterFactory.create())
            .baseUrl(fetchCallUrl())
            .build()
            .create(ParcelService::class.java)
            .getBarParcelData(mOrderId).awaitFlashResponse()
        // Returns null when basic info is missing; otherwise the result comes from the address
        // save, not from this fetch.
        return response?.data?.parcel_basic_info_dto?.run {
            // Sender fields come first, then receiver fields, then pkg_code and pno, matching
            // ChangeAddressBody's constructor order.
            val body = ChangeAddressBody(
                src_name,
                src_phone,
                src_country_code,
                src_province_code,
                src_city_code,
                src_district_code,
                src_detail_address,
                src_postal_code,
                dst_country_code,
                dst_province_code,
                dst_city_code,
                dst_district_code,
                dst_detail_address,
                dst_postal_code,
                dst_name,
                dst_phone,
                dst_home_phone,
                pkg_code,
                pno
            )
            // This second request's data, possibly null, is the value of the run block and so the
            // method's result.
            Retrofit.Builder()
                .client(OKHttpWrapper.getClientInstance())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(fetchCallUrl())
                .build()
                .create(ParcelService::class.java)
                .editSaveAddress(body).awaitFlashResponse()?.data
        }
    }

    /**
     * 打印面单
     */
    override suspend fun printParcel(
        parcelInfo: ParcelData,
        printParams: PrintParamsData
    ): Boolean {
        // Without an attached activity, loading stays null and printing proceeds with no dialog.
        var loading: LoadingDialog? = mContext.activity?.run {
            LoadingDialog(this).run {
                setMessage("${mContext.getString(R.string.link_printer)}")
                setCancelable(false)
                show()
                this
            }
        }
        return try {
            // Adding Dispatchers.Default to the caller's context moves printT3Parcel off the
            // caller's dispatcher; its Boolean becomes the result.
            withContext(coroutineContext + Dispatchers.Default) {
                PrintUtils.instance.printT3Parcel(parcelInfo)
            }
        } finally {
            // Runs whether printing returns or throws, so the non-cancellable dialog is closed on
            // both paths.
            loading?.dismiss()
        }
    }

}
