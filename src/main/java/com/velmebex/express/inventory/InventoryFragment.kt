/*
 * Sends each scanned parcel number to the inventory endpoint and shows the outcome. scanResult
 * passes every scan to netWork, which shows a blocking loading dialog and awaits the request. It
 * then fills the tip panel with the HTML result text and a coloured state label. Successful checks
 * are added to the adapter's list once per parcel number, and the counter shows the list size.
 */
package com.velmebex.express.inventory

import android.os.Bundle
import android.text.Html
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.courier.R
import com.velmebex.express.driveout.BaseScanFragment
import com.velmebex.express.input.data.InputData
import com.velmebex.express.pack.PackApi
import com.velmebex.express.weight.adapter.BaseItemAdapter
import com.velmebex.widget.dialog.LoadingDialog
import kotlinx.android.synthetic.main.fragment_inventory.*
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class InventoryFragment : BaseScanFragment() {

    var mAdapter: BaseItemAdapter<InventoryData>? = null

    private fun netWork(pno: String) {

        // Runs only while the fragment's lifecycle is at least CREATED, and is cancelled with that
        // lifecycle.
        lifecycleScope.launchWhenCreated {
            val loadingDialog = LoadingDialog(_mActivity).apply {
                setCancelable(false)
                show()
            }

            // A fresh Retrofit client is built on every scan from the shared OkHttp client and the
            // base URL from fetchCallUrl.
            val packApi = Retrofit.Builder()
                .client(OKHttpWrapper.getClientInstance())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(fetchCallUrl())
                .build()
                .create(PackApi::class.java)
            val result = packApi.inventory(pno)

            val flashResponse = result.awaitFlashResponse()
            // The dialog is dismissed before the code check, so a null response or a code other
            // than 1 also clears it and leaves the panel unchanged.
            loadingDialog?.dismiss()
            if (flashResponse != null && flashResponse.code == 1) {
                _inventory_tips.visibility =
                    View.VISIBLE
                _state_detail.text =
                    Html.fromHtml(flashResponse.data.inventory_text)
                // A null result means not yet checked, so the label is cleared.
                _state.text = when (flashResponse.data.inventory_success) {
                    true -> {
                        getString(R.string.inventory_success)
                    }
                    false -> {
                        getString(R.string.inventory_failed)
                    }
                    else -> {
                        ""
                    }

                }
                _state.setTextColor(
                    resources.getColor(
                        if (flashResponse.data.inventory_success == true) {
                            com.velmebex.express.update.R.color.color_fe00
                        } else {
                            R.color.black
                        }
                    )
                )

                // Equality is keyed on pno, so the scanned code is written into the record before
                // the duplicate check.
                flashResponse.data.pno = pno
                if (flashResponse.data.inventory_success == true) {
                    // Only successful checks are listed. A rescan of the same number in any letter
                    // case is skipped, so scanning A1, a1 and B2 gives a count of 2.
                    if (mAdapter?.mDatas?.contains(flashResponse.data) != true) {

                        mAdapter?.mDatas?.add(flashResponse.data)

                        mAdapter?.notifyDataSetChanged()
                        _close_car_num.tvMiddle.text =
                            "${mAdapter?.mDatas?.size}"
                    }
                }
            }

        }
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(view, savedInstanceState)
        // Hides the panel until the next successful response shows it again.
        _close.setOnClickListener {
            _inventory_tips.visibility =
                View.GONE
        }
        titleBar.apply {
            tvRight.visibility = View.GONE
        }
        mAdapter = InventoryAdapter(R.layout.item_inventory)
        _recyclerView_num.apply {
            adapter = mAdapter
        }
    }

    override fun scanResult(result: String, isFromScanner: Boolean, inputData: InputData?) {
        netWork(result)
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_inventory
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
