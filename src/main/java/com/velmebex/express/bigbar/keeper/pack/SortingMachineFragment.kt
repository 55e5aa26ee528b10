/*
 * Looks up a scanned or typed sorting number on the server and, on success, fills three summary
 * rows and lets the user start packing with the returned data. scanResult clears the previous
 * result and strips line breaks, then toGetSortingInfo calls getSortingExportInfo inside
 * lifecycleScope behind a non-cancelable loading dialog. A successful response is stored in
 * sortingPackageInfo and sortingPackId, which only the startPack click reads to pass on to
 * PreparePackageFragment. resetViews and a successful lookup set startPack and skip to opposite
 * enabled states.
 */
package com.velmebex.express.bigbar.keeper.pack

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.call.FlashErrorResponse
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.courier.R
import com.velmebex.express.driveout.BaseScanFragment
import com.velmebex.express.input.data.InputData
import com.velmebex.express.parcel.ParcelService
import com.velmebex.express.parcel.data.SortingPackageInfo
import com.velmebex.widget.dialog.HintDialog
import com.velmebex.widget.dialog.LoadingDialog
import kotlinx.android.synthetic.main.fragment_sort_machine.*
import retrofit2.Retrofit

class SortingMachineFragment : BaseScanFragment() {

    private var sortingPackageInfo: SortingPackageInfo? = null
    private var sortingPackId: String? = null

    /**
     * Returns the screen to its pre-lookup state. sortingPackId is not cleared here; it keeps its
     * old value until the next successful lookup overwrites it.
     */
    private fun resetViews() {
        sortingPackageInfo = null
        startPack.isEnabled = false
        exportNumber.tvMiddle.text = null
        unpackStore.tvMiddle.text = null
        addPackageNumber.tvMiddle.text = null
        skip.isEnabled = true
    }

    /**
     * Scanning is stopped before the next screen opens. Skip opens that screen with no arguments.
     */
    private fun openPreparePackage() {
        toStopScan()
        start(PreparePackageFragment())
    }

    private fun initListener() {
        skip.setOnClickListener {
            openPreparePackage()
        }

        // Passes the stored info and id, which can still be null, under the keys
        // PreparePackageFragment receives.
        startPack.setOnClickListener {
            val fragment = PreparePackageFragment()
            val bundle = Bundle()
            bundle.putSerializable(SORTING_INFO_KEY, sortingPackageInfo)
            bundle.putString("SORTING_PACK_ID", sortingPackId)
            fragment.arguments = bundle
            start(fragment)
        }
    }

    /**
     * These settings configure this screen's manual-entry input.
     */
    override fun getInputParams(): Bundle {
        return Bundle().apply {
            putBoolean("isNoTh", true)
            putString("inputHint", _mActivity.getString(R.string.hintInputSortingNo))
            putString("title", _mActivity.getString(R.string.inputSortingNo))
        }
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(view, savedInstanceState)
        initListener()
    }

    override fun scanResult(orderId: String, isFromScanner: Boolean, inputData: InputData?) {
        // reset
        resetViews()
        // Removes every CRLF pair, so a scanner suffix such as "SN123\r\n" becomes "SN123".
        toGetSortingInfo(orderId.replace("\r\n", ""), isFromScanner)
    }

    protected fun toGetSortingInfo(sortingNumber: String, fromScanner: Boolean) {
        val loadingDialog = LoadingDialog(_mActivity)
        loadingDialog.setCancelable(false)
        loadingDialog.show()

        lifecycleScope.launchWhenCreated {
            try {
                val response = Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build()
                    .create(ParcelService::class.java)
                    .getSortingExportInfo(sortingNumber, fromScanner)
                // With throwOnUnhandled set, an error reply arrives as a FlashErrorResponse caught
                // below rather than as a return value.
                val responseData = response.awaitFlashResponse(throwOnUnhandled = true)
                loadingDialog.dismiss()
                // Only code 1 with non-null data fills the views; any other outcome leaves the
                // reset state from scanResult.
                if (responseData != null && responseData.code == 1) {
                    val data = responseData.data
                    if (data != null) {
                        data.sorting_number = sortingNumber
                        exportNumber.tvMiddle.text = sortingNumber
                        unpackStore.tvMiddle.text = data.sorting_store_name
                        val detail = data.pack_sorting_source_detail
                        // Three detail entries show "3"; a null or empty list shows "0".
                        addPackageNumber.tvMiddle.text = if (detail?.isNotEmpty() == true) detail.size.toString() else "0"
                        startPack.isEnabled = true
                        skip.isEnabled = false
                        sortingPackageInfo = data
                        sortingPackId = data.id
                        // Flags each detail entry before startPack can hand the list on.
                        detail?.forEach { it.isFromMachine = true }
                    }
                }
            } catch (e: FlashErrorResponse) {
                // Code 101206 gets a dialog that can route to the skip path; every other error
                // code is only toasted.
                if (e.errorResponse.code == SORTING_PACK_ERROR_CODE) {
                    showErrorDialog(e.errorResponse.message)
                } else {
                    Toast.makeText(requireActivity(), e.errorResponse.message, Toast.LENGTH_LONG).show()
                }
            } finally {
                // The success path already dismissed the dialog, so this check covers the error
                // paths and any early exit.
                if (loadingDialog.isShowing) {
                    loadingDialog.dismiss()
                }
            }
        }
    }

    companion object {
        const val SORTING_INFO_KEY = "sortingInfo"

        const val SORTING_PACK_ERROR_CODE = 101206
    }

    private fun showErrorDialog(errorMessage: String?) {
        val dialog = HintDialog(_mActivity)
        dialog.setListener(object : HintDialog.ButtonClickListener {
            // Leads to the same screen as skip; rightClick only closes without action.
            override fun leftClick() {
                openPreparePackage()
            }

            override fun rightClick() {}
        })
        dialog.setButtonMessage(
            resources.getString(com.velmebex.express.update.R.string.confirm),
            resources.getString(com.velmebex.express.update.R.string.cancel)
        )
        // A null server message is shown as empty text.
        dialog.setMessage(errorMessage ?: "")
        dialog.show()
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_sort_machine
    }
}
