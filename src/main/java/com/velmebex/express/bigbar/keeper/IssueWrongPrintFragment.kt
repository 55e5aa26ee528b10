/*
 * Fetches the parcel for the order number passed in the fragment arguments and wires the print
 * button to print it. When the view is prepared, the number is sent to the parcel service's
 * replace-printing call while a non-cancelable loading dialog is shown. When the response code is
 * 1, the returned parcel is stored as the print button's tag, and a click starts a print action
 * that skips the after-print step and prints with PrintParamsData(false). The toolbar's back
 * button finishes the hosting activity.
 */
package com.velmebex.express.bigbar.keeper

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.courier.R
import com.velmebex.express.parcel.ParcelService
import com.velmebex.express.parcel.data.ReplacePrintBody
import com.velmebex.express.print.PrintActionImpl
import com.velmebex.express.print.PrintBaseFragment
import com.velmebex.express.print.PrintState
import com.velmebex.express.task.data.ParcelData
import com.velmebex.express.task.data.PrintParamsData
import com.velmebex.widget.dialog.LoadingDialog
import kotlinx.android.synthetic.main.fragment_print_base.*
import retrofit2.Retrofit

class IssueWrongPrintFragment : PrintBaseFragment() {

    /**
     * Set from the "PNO" argument in onViewPrepared before the request starts.
     */
    var mPno: String? = null


    private fun getParcelInfo(orderId: String, showLoading: Boolean = false) {
        val loadingDialog = LoadingDialog(_mActivity)
        loadingDialog.setCancelable(false)
        loadingDialog.show()
        // The block runs only while the lifecycle is at least CREATED and is cancelled when the
        // lifecycle is destroyed.
        lifecycleScope.launchWhenCreated {
            val call = Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build()
                    .create(ParcelService::class.java)
                    .replacePrinting(ReplacePrintBody(orderId))
            val data = call.awaitFlashResponse()
            // The dialog is dismissed before the view check, so it closes even when the button
            // view is gone.
            if (loadingDialog.isShowing) {
                loadingDialog.dismiss()
            }
            if (printOrder == null) {
                return@launchWhenCreated
            }
            printOrder.apply {
                // Clearing the tag first means a failed response, or one whose code isn't 1,
                // leaves no parcel attached to the button.
                this.tag = null
                data?.takeIf { it.code == 1 }?.data?.let { parcel ->
                    this.tag = parcel
                    this.setOnClickListener {
                        mPrintAction = object : PrintActionImpl(this@IssueWrongPrintFragment, parcel) {
                            override suspend fun afterPrint(data: ParcelData, isSuccess: Boolean) {
                                // Skip the default post-print handling.
                            }

                            override suspend fun printWrapper(from: PrintState, data: ParcelData?, params: PrintParamsData?) {
                                // Whatever params the caller passes are replaced by
                                // PrintParamsData(false) before the base print runs.
                                super.printWrapper(from, data, PrintParamsData(false))
                            }
                        }
                        lifecycleScope.launchWhenCreated {
                            mPrintAction?.printWrapper()
                        }
                    }
                }
            }
        }
    }


    override fun getLayoutRes(): Int {
        return R.layout.fragment_print_base
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        this.mPno = arguments?.getString("PNO")
        // The double-bang throws if the arguments have no "PNO" entry.
        getParcelInfo(mPno!!)
        v_fragment_issue_wrong_commit_tb.back.setOnClickListener {
            _mActivity.finish()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
