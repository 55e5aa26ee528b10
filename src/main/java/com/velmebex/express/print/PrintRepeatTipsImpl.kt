/*
 * Prints one parcel through the staged print flow of PrintBaseAction and reports each successful
 * print to the server. A call to printWrapper from a state before BeforeConnect reaches
 * beforeConnect, which always ends that pass. It then restarts the chain from BeforeConnect in the
 * fragment's lifecycle scope, right away or after a confirmation dialog when the parcel was
 * already printed and replacement is disabled. The restarted pass connects, runs the remaining
 * stages on the constructor parcel and prints, and afterPrint posts the optional input details.
 */
package com.velmebex.express.print

import android.content.DialogInterface
import android.view.LayoutInflater
import androidx.lifecycle.lifecycleScope
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.courier.R
import com.velmebex.express.input.data.InputData
import com.velmebex.express.parcel.ParcelService
import com.velmebex.express.parcel.data.ReportPrintData
import com.velmebex.express.task.data.ParcelData
import com.velmebex.express.task.data.PrintParamsData
import kotlinx.android.synthetic.main.hint_print_again.view.*
import org.jetbrains.anko.alert
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class PrintRepeatTipsImpl(context: LoggingFragment, private val mParcelInfo: ParcelData, private val inputData: InputData?) : PrintBaseAction(context) {

    override suspend fun afterPrint(data: ParcelData, printed: Boolean) {
        if (printed) {
            // A Retrofit service is built on every successful print, using the shared OkHttp
            // client and the base URL from fetchCallUrl. With a null inputData every report field
            // is null, and a failed print sends nothing.
            Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build()
                    .create(ParcelService::class.java)
                    .reportPrint(data.pno, ReportPrintData(
                            from_scanner = inputData?.from_scanner,
                            image_keys = inputData?.image_keys,
                            parcel_scan_manual_import_category = inputData?.input_reason_category,
                            illegal_bar_code = inputData?.illegal_bar_code,
                            manual_import_reason = inputData?.manual_import_reason
                    )).awaitFlashResponse()
        }
    }

    override suspend fun getParcelData(): ParcelData {
        return mParcelInfo
    }

    override suspend fun beforeConnect(): Boolean {
        // A parcel that was already printed and may not be replaced needs confirmation before printing again
        if (mParcelInfo.replacement_enabled == false && mParcelInfo.printing_count > 0) {
            // With no attached activity, no dialog is shown and nothing is printed.
            mContext.activity?.let {
                // Declared before the builder so the click listeners, which run only after show()
                // has returned, can dismiss the dialog.
                var alertDialog: DialogInterface? = null
                alertDialog = it.alert {
                    val hintAgainView = LayoutInflater.from(it).inflate(R.layout.hint_print_again, null)
                    hintAgainView.hintMessage.text = mContext.getString(R.string.confirm_print_again_new)
                    hintAgainView.cancelPrint.setOnClickListener {
                        alertDialog?.dismiss()
                    }
                    hintAgainView.confirmPrint.setOnClickListener {
                        alertDialog?.dismiss()
                        // Restarting at BeforeConnect skips beforeConnect in printWrapper, so
                        // confirming does not bring the dialog back in a loop.
                        mContext.lifecycleScope.launchWhenCreated {
                            printWrapper(PrintState.BeforeConnect, mParcelInfo)
                        }
                    }
                    customView = hintAgainView
                }.show()
            }
        } else {
            mContext.lifecycleScope.launchWhenCreated {
                printWrapper(PrintState.BeforeConnect, mParcelInfo)
            }
        }
        // Returning true always ends the current printWrapper pass; printing goes on only through
        // the launched coroutine.
        return true
    }

    // Runs the print stages that come after the given state; a stage returning true stops the chain
    override suspend fun printWrapper(state: PrintState, data: ParcelData?, params: PrintParamsData?) {
        if (state < PrintState.BeforeConnect) {
            if (beforeConnect()) {
                return
            }
        }
        // A null device from connectDevice ends the pass before any parcel data is loaded.
        if (state < PrintState.Connect && connectDevice() == null) {
            return
        }
        if (state < PrintState.AfterConnect) {
            if (afterConnect()) {
                return
            }
        }
        // Example: a pass started at BeforeConnect runs connect, afterConnect and beforePrint,
        // then prints, because BeforeConnect is below Print.
        val parcelData = getParcelDataWrapper() ?: return
        if (state < PrintState.BeforePrint) {
            if (beforePrint(parcelData)) {
                return
            }
        }
        if (state >= PrintState.Print) {
            return
        }
        val printed = printParcel(parcelData, params ?: PrintParamsData(false))
        afterPrint(parcelData, printed)
    }
}
