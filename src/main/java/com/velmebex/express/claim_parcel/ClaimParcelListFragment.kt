/*
 * Fetches the list of headless parcel claims and shows it in _recy. onViewPrepared sets up the
 * title bar, gives the list a layout manager and then starts the first load. Tapping tvRight opens
 * ClaimFragment for result with request code 1000. When that result comes back, onFragmentResult
 * calls getData again, so the list reloads. Each successful load creates a new HeadLessAdapter and
 * replaces the previous adapter.
 */
package com.velmebex.express.claim_parcel

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.claimparcel.ClaimService
import com.velmebex.express.claimparcel.HeadLess
import com.velmebex.express.courier.R
import com.velmebex.express.weight.adapter.BaseItemAdapter
import com.velmebex.widget.dialog.LoadingDialog
import kotlinx.android.synthetic.main.fragment_claim_list.*
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ClaimParcelListFragment : LoggingFragment() {

    /**
     * Null until the first successful load; after that it is replaced on every reload.
     */
    var mAdapter: BaseItemAdapter<HeadLess>? = null

    private fun getData() {
        val loadingDialog = LoadingDialog(_mActivity)
        loadingDialog.setCancelable(false)
        loadingDialog.show()
        lifecycleScope.launchWhenCreated {
            val response = Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build()
                    .create(ClaimService::class.java)
                    .getClaim()
            val result = response.awaitFlashResponse()
            // Only a dialog that is still showing is dismissed.
            if (loadingDialog.isShowing) {
                loadingDialog.dismiss()
            }
            result?.also {
                if (it.code == 1) {
                    it.data?.also { listData ->
                        // the view may already be gone when the response arrives
                        if (_recy == null) {
                            // Returns from the whole coroutine, so no adapter is created for a
                            // view that has been torn down.
                            return@launchWhenCreated
                        }

                        // A fresh adapter on each load means the old rows are dropped rather than
                        // merged with the new data.
                        mAdapter = HeadLessAdapter(R.layout.item_headless)

                        _recy?.adapter = mAdapter
                        mAdapter?.updateData(listData)
                    }
                }
            }
        }
    }

    override fun onFragmentResult(requestCode: Int, resultCode: Int, `data`: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, `data`)
        // The request code must match the 1000 passed to startForResult. resultCode is ignored, so
        // the list reloads whatever ClaimFragment returns.
        if (requestCode == 1000) {
            getData()
        }

    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        titleBar.setOnClickListener {
            _mActivity.finish()
        }

        titleBar.tvRight.setOnClickListener {
            startForResult(ClaimFragment(), 1000)
        }

        // The layout manager is set before getData, so the adapter attached later already has one.
        _recy.layoutManager = LinearLayoutManager(_mActivity)
        getData()
    }

    override fun getLayoutRes(): Int = R.layout.fragment_claim_list

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
