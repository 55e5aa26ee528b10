/*
 * Shows a hint dialog and, for an order whose address change must be saved first, re-saves the
 * address before printing. beforeConnect builds the dialog from mMessage and resumes the print
 * flow only when the confirm view is tapped, by calling printWrapper with
 * PrintState.BeforeConnect. getParcelData loads the order detail by mPrintOrderId, stops when
 * printing isn't enabled, and returns the ParcelData from editSaveAddress. isCancelable must be
 * called before beforeConnect, because the flag is read only while the dialog is built.
 */
package com.velmebex.express.print

import android.content.DialogInterface
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.courier.R
import com.velmebex.express.parcel.ParcelService
import com.velmebex.express.parcel.data.ChangeAddressBody
import com.velmebex.express.task.data.ParcelData

import org.jetbrains.anko.alert
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 *    desc   : 不可跳过的地址更改打印不足
 */
open class PrintChangeNotSkipImpl constructor(context: LoggingFragment,
                                              private val mPrintOrderId: String,
                                              val mMessage: String) : PrintBaseAction(context) {
    /**
     * Read only when beforeConnect builds the dialog, so later changes don't affect a dialog
     * already shown.
     */
    var mDialogCancelable: Boolean = true

    override suspend fun getParcelData(): ParcelData? {
        val changAddressResponse = Retrofit.Builder()
                .client(OKHttpWrapper.getClientInstance())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(fetchCallUrl())
                .build()
                .create(ParcelService::class.java)
                .getDetailInfo(mPrintOrderId, null)
                .awaitFlashResponse()

        // only a successful response (code 1) carries usable data
        val changAddressInfo = changAddressResponse?.takeIf { it.code == 1 }?.data

        // A null response, a code other than 1 or missing data all end here, giving no ParcelData.
        if (changAddressInfo == null) {
            return null
        }

        // The server can refuse printing until the address is completed, so the user gets a toast
        // and nothing prints.
        if (!changAddressInfo.print_enabled) {
            val message = mContext.resources.getString(R.string.please_fill_address_before_print)
            Toast.makeText(mContext.requireActivity(), message, Toast.LENGTH_SHORT).show()
            return null
        }

        // Echoes the detail back as the saved address; district codes may be absent, so a null
        // becomes an empty string.
        val body = ChangeAddressBody(
                changAddressInfo.src_name.toString(),
                changAddressInfo.src_phone.toString(),
                changAddressInfo.src_country_code.toString(),
                changAddressInfo.src_province_code.toString(),
                changAddressInfo.src_city_code.toString(),
                (changAddressInfo.src_district_code ?: "").toString(),
                changAddressInfo.src_detail_address.toString(),
                changAddressInfo.src_postal_code.toString(),
                changAddressInfo.dst_country_code.toString(),
                changAddressInfo.dst_province_code.toString(),
                changAddressInfo.dst_city_code.toString(),
                (changAddressInfo.dst_district_code ?: "").toString(),
                changAddressInfo.dst_detail_address.toString(),
                changAddressInfo.dst_postal_code.toString(),
                changAddressInfo.dst_name.toString(),
                changAddressInfo.dst_phone.toString(),
                changAddressInfo.dst_home_phone,
                changAddressInfo.pkg_code,
                changAddressInfo.recent_pno)

        // Only a code 1 reply yields data, so a failed save returns null just like a failed
        // lookup.
        return Retrofit.Builder()
                .client(OKHttpWrapper.getClientInstance())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(fetchCallUrl())
                .build()
                .create(ParcelService::class.java)
                .editSaveAddress(body)
                .awaitFlashResponse()
                ?.takeIf { it.code == 1 }
                ?.data
    }

    /**
     * Setter for mDialogCancelable; call it before beforeConnect.
     */
    fun isCancelable(dialogCancelable: Boolean) {
        mDialogCancelable = dialogCancelable
    }

    override suspend fun beforeConnect(): Boolean {
        var alertDialog: DialogInterface? = null

        val host = mContext.requireActivity()
        // alertDialog is assigned only after show() returns, so the click listener reads it at tap
        // time, when it already holds the dialog.
        alertDialog = host.alert {
            val view = LayoutInflater.from(mContext.activity).inflate(R.layout.hint_change_parcel, null)
            val hintView = view.findViewById<TextView>(R.id.notPrintHint)
            hintView.text = mMessage
            // 确定
            val okView = view.findViewById<TextView>(R.id.printOrder)
            okView.setOnClickListener {
                alertDialog?.dismiss()
                // printWrapper suspends, so it runs in the fragment's lifecycle scope and waits
                // until the lifecycle is at least CREATED.
                mContext.lifecycleScope.launchWhenCreated {
                    printWrapper(PrintState.BeforeConnect)
                }
            }

            this.isCancelable = mDialogCancelable
            customView = view
        }.show()

        // True is returned as soon as the dialog is shown; printing continues from the tap
        // handler, not from this return.
        return true
    }

    /**
     * Nothing happens after printing here; subclasses can override this hook.
     */
    override suspend fun afterPrint(data: ParcelData, print: Boolean) {

    }
}
