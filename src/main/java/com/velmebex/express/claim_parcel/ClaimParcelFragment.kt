/*
 * Looks up a scanned or typed parcel code on the server and, if the lookup succeeds, opens the
 * claim screen for that parcel. BaseScanFragment delivers each code to scanResult, which calls
 * getPackageInfo. That method hides groupReturn, shows a loading dialog and awaits the request
 * inside lifecycleScope. Only a response with code 1 and non-null data leads on:
 * startClaimFragment passes the returned area and the original code to ClaimFragment, hosted by
 * CourierShellActivity.
 */
package com.velmebex.express.claim_parcel

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.courier.R
import com.velmebex.express.driveout.BaseScanFragment
import com.velmebex.express.input.data.InputData
import com.velmebex.express.main.CourierShellActivity
import com.velmebex.express.parcel.ParcelService
import com.velmebex.widget.dialog.LoadingDialog
import kotlinx.android.synthetic.main.fragment_search_pack.*
import org.jetbrains.anko.internals.AnkoInternals
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

open class ClaimParcelFragment : BaseScanFragment() {

    private fun startClaimFragment(packArea: String, packNumber: String) {
        val bundle = Bundle()
        bundle.putString("packArea", packArea)
        // The bundle is read back by key, so any reader must use "packArea" and "packNubm" exactly
        // as they are spelled here.
        bundle.putString("packNubm", packNumber)
        val fragment = ClaimFragment::class.java.canonicalName
        // The fragment is not pushed directly: the shell activity receives the fragment's
        // canonical class name and the bundle as the extras "fragment_class_name" and "params".
        AnkoInternals.internalStartActivity(requireActivity(), CourierShellActivity::class.java,
                arrayOf<Pair<String, Any?>>("fragment_class_name" to fragment, "params" to bundle))
    }

    protected fun getPackageInfo(pkgCode: String, isFromScanner: Boolean = true) {
        groupReturn.visibility = View.GONE
        val loadingDialog = LoadingDialog(_mActivity)
        // The dialog cannot be closed with back while the lookup is pending.
        loadingDialog.setCancelable(false)
        loadingDialog.show()
        // The block runs only while the lifecycle is at least CREATED and is suspended below that.
        lifecycleScope.launchWhenCreated {
            // A new Retrofit instance is built on every lookup, so the base URL comes from
            // fetchCallUrl at call time.
            val response = Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build()
                    .create(ParcelService::class.java)
                    .getPackageInfoArea(pkgCode, isFromScanner)
            val responseData = response.awaitFlashResponse()
            // The dialog is closed before the result is checked, so a failed or null response
            // leaves the screen idle.
            loadingDialog.dismiss()
            responseData?.also {
                // Only code 1 moves on; any other code, or null data, ends the lookup silently.
                if (it.code == 1) {
                    it.data?.also { area ->
                        startClaimFragment(area as String, pkgCode)
                    }
                }
            }
        }
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(view, savedInstanceState)
        titleBar.tvTitle.text = getString(R.string.scan_headless_parcel_label)
    }

    override fun scanResult(result: String, isFromScanner: Boolean, inputData: InputData?) {
        // The lock is held only while the coroutine is launched; the request runs after the lock
        // is released.
        synchronized(this) {
            getPackageInfo(result, isFromScanner)
        }
    }

    override fun getLayoutRes(): Int  = R.layout.fragment_search_pack

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
