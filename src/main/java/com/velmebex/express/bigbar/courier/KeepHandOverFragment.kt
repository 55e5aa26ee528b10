/*
 * Sends a keeper hand-over scan for one parcel to the server and reflects the reply in the shared
 * scan list, counters and sounds. handOver copies staff, scanner and manual-input details into the
 * operation, builds a ParcelService through Retrofit, and awaits the call in lifecycleScope. A
 * success adds the parcel once per pno. Error codes lead to re-login, a print-then-retry flow, a
 * dialog that retries with continue_de_enabled set, or a toast. pnoId is cleared in finally only
 * while it still matches the order.
 */
package com.velmebex.express.bigbar.courier

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.call.FlashErrorResponse
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.configuration.ConfigurationReader
import com.velmebex.express.courier.R
import com.velmebex.express.input.data.InputData
import com.velmebex.express.login.Login
import com.velmebex.express.parcel.ParcelService
import com.velmebex.express.parcel.data.OperateTimeNew
import com.velmebex.express.print.PrintChangeNotSkipImpl
import com.velmebex.express.task.data.ParcelData
import com.velmebex.express.util.DateTimeUtils
import com.velmebex.express.util.MiscUtils
import com.velmebex.widget.tabview.TabView
import org.jetbrains.anko.alert
import retrofit2.Retrofit

class KeepHandOverFragment : HandOverFragment() {
    /**
     * Copied into each operation before sending; a null value is passed on as null.
     */
    var mStaffInfoId: Int? = null

    override fun handOver(
        orderId: String,
        operation: OperateTimeNew,
        isFromScanner: Boolean,
        inputData: InputData?
    ) {
        operation.staff_info_id = mStaffInfoId
        operation.from_scanner = isFromScanner
        operation.image_keys = inputData?.image_keys
        operation.parcel_scan_manual_import_category = inputData?.input_reason_category
        // The coroutine is bound to the fragment lifecycle, so it is cancelled when that lifecycle
        // is destroyed.
        lifecycleScope.launchWhenCreated {
            try {
                // A FlashErrorResponse thrown here is handled by the catch below. A null result
                // ends the coroutine with no UI change, though finally still runs.
                val result = Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build()
                    .create(ParcelService::class.java)
                    .keeperHandoverScan(orderId, operation, isFromScanner)
                    .awaitFlashResponse(throwOnUnhandled = true) ?: return@launchWhenCreated
                // Stop if the view has been destroyed meanwhile
                view?.findViewById<TabView>(R.id.operate_time) ?: return@launchWhenCreated
                if (result.code == 1) {
                    val tmp = result.data
                    // A pno already in scanList is skipped, so a repeated scan changes neither the
                    // time nor the count.
                    if (tmp != null && !scanList.any { it.pno == tmp.pno }) {
                        // Index 0 keeps the newest parcel on top. The count then shows the list
                        // size, so a third distinct parcel shows 3.
                        scanList.add(0, tmp)
                        mAdapter.changeDatas(scanList)
                        requireView().findViewById<TabView>(R.id.operate_time).tvMiddle.text =
                            DateTimeUtils.getStandardDate(System.currentTimeMillis() / 1000)
                        requireView().findViewById<TabView>(R.id.handover_number).tvMiddle.text = scanList.size.toString()
                        // Set only when a new parcel was actually added.
                        ConfigurationReader.isDirty = true
                        if (tmp.speed_enabled){
                            MiscUtils.playSound(R.raw.speed)
                        }
                    }
                }
            } catch (e: FlashErrorResponse) {
                // The same view guard as on success, so no error UI is shown against a destroyed
                // view.
                view?.findViewById<TabView>(R.id.operate_time) ?: return@launchWhenCreated
                when (e.errorResponse.code) {
                    100112 -> Login.instance.reLogin()
                    101801 -> {
                        // After a successful print, handOver is called again with the same
                        // arguments, which starts a fresh request.
                        mPrintAction = object : PrintChangeNotSkipImpl(this@KeepHandOverFragment, orderId, e.errorResponse.message) {
                            override suspend fun afterPrint(data: ParcelData, isSuccess: Boolean) {
                                if (isSuccess) {
                                    handOver(orderId, operation, isFromScanner, inputData)
                                }
                            }
                        }
                        mPrintAction?.printWrapper()
                    }
                    // The positive button resends with continue_de_enabled set to true. The
                    // negative button only closes the dialog.
                    101831 -> requireActivity().alert {
                        message = e.errorResponse.message
                        positiveButton(getString(R.string.today_dilivery)) {
                            operation.continue_de_enabled = true
                            handOver(orderId, operation, isFromScanner, inputData)
                        }
                        negativeButton(getString(R.string.transfer_keeper)) {}
                    }.show()
                    else -> Toast.makeText(requireActivity(), e.errorResponse.message, Toast.LENGTH_LONG).show()

                }
                // Plays for every error code, including re-login and both retry paths.
                MiscUtils.playSound(R.raw.operate_fail)
            } finally {
                // Runs on success, on error and on every early return, so pnoId is cleared once
                // the request ends, unless a later scan has taken it over.
                if (pnoId == orderId) {
                    pnoId = ""
                }
            }
        }
    }

    /**
     * Only delegates to the base class.
     */
    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(view, savedInstanceState)
    }
    /**
     * Only delegates to the base class; no state is released here.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

}
