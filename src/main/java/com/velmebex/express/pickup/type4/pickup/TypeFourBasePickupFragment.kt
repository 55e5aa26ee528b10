/*
 * Hosts the scan screen for type-four pickups and replaces itself with TypeFourPickupFragment once
 * an order is known. An order comes either from the arguments under orderInfoKey, which
 * onViewPrepared opens after a short delay, or from a scanned or typed number that toCheckOrderId
 * looks up on the server. Both paths end in toStartPick. It writes the order into this fragment's
 * own argument Bundle and hands that same Bundle to the child. onDestroyView removes any child
 * pickup fragments still in the fragment manager.
 */
package com.velmebex.express.pickup.type4.pickup

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.courier.R
import com.velmebex.express.driveout.BaseScanFragment
import com.velmebex.express.input.data.InputData
import com.velmebex.express.task.TypeFourService
import com.velmebex.express.task.data.TypeFourOrderInfo
import com.velmebex.express.courier.R as ViewIds
import com.velmebex.widget.dialog.LoadingDialog
import com.velmebex.widget.tabview.TabView
import com.velmebex.widget.titlebar.TitleBar
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

open class TypeFourBasePickupFragment : BaseScanFragment() {

    companion object {
        /**
         * Bundle key under which the order passes from this fragment to TypeFourPickupFragment.
         */
        const val orderInfoKey = "typeFourOrderInfo"
    }

    /**
     * While this is true, scanResult ignores every scan.
     */
    protected var isShowing: Boolean = false

    /**
     * Requires arguments to be set, because arguments!! throws otherwise. The child receives every
     * key already in this fragment's arguments, including isDisplay.
     */
    private fun toStartPick(orderTask: TypeFourOrderInfo, replace: Boolean = true) {
        var fragment = TypeFourPickupFragment.newInstance()
        val bundle: Bundle? = arguments!!.apply {
            putSerializable(orderInfoKey, orderTask)
        }
        fragment.arguments = bundle
        if (replace) {
            fragmentManager?.beginTransaction()?.replace(R.id.contentContainer, fragment)?.commitNowAllowingStateLoss()
        } else {
            // This is the path onViewPrepared takes: the swap is posted on the title bar and runs
            // 200 ms later instead of during view setup.
            requireView().findViewById<TitleBar>(ViewIds.id.titleBar).postDelayed({
                fragmentManager?.beginTransaction()?.replace(R.id.contentContainer, fragment)?.commitNowAllowingStateLoss()
            }, 200)
        }
    }

    private fun initListener() {
        requireView().findViewById<TitleBar>(ViewIds.id.titleBar).tvTitle.text = getString(R.string.pick_up)
    }

    override fun getInputParams(): Bundle = Bundle().apply {
        putBoolean("isNoTh", true)
    }

    override fun onDestroyView() {
        // Matching fragments are collected first and removed afterwards, so the manager's fragment
        // list is not changed while it is being walked.
        val removedFragment = mutableListOf<Fragment>().apply {
            fragmentManager?.fragments?.forEach {
                if (it is TypeFourPickupFragment) {
                    add(it)
                }
            }
        }
        removedFragment.forEach {
            fragmentManager?.beginTransaction()?.remove(it)?.commitAllowingStateLoss()
        }
        super.onDestroyView()
    }

    override fun onViewPrepared(rootView: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(rootView, savedInstanceState)
        requireView().findViewById<TabView>(ViewIds.id.customerName).visibility = View.GONE
        requireView().findViewById<View>(ViewIds.id.view3).visibility = View.GONE
        requireView().findViewById<TabView>(ViewIds.id.packCodeID).tvName.text = getString(R.string.labelNumber)
        initListener()
        // Reports RESULT_OK with an empty Bundle before any order has been picked.
        setFragmentResult(Activity.RESULT_OK, Bundle())
        val orderInfo = arguments?.getSerializable(orderInfoKey)
        // The type check skips any value under the key that is not a TypeFourOrderInfo.
        if (null != orderInfo && orderInfo is TypeFourOrderInfo) {
            toStartPick(orderInfo, replace = false)
        }
    }

    override fun scanResult(orderId: String, isFromScanner: Boolean, inputData: InputData?) {
        if (isShowing) {
            return
        }
        val isAlreadyScan = orderId + resources.getString(R.string.hint_aready_scan)
        val isScan = requireView().findViewById<TabView>(ViewIds.id.packCodeID).tag != null
        // A scan equal to the packCodeID tag only shows a toast and does nothing else. For
        // example, tag "A1" and scan "A1" show "A1" followed by the already-scanned hint. A null
        // tag never matches.
        if (isScan && requireView().findViewById<TabView>(ViewIds.id.packCodeID).tag as String == orderId) {
            Toast.makeText(requireActivity(), isAlreadyScan, Toast.LENGTH_SHORT).show()
            return
        }
        // When isDisplay is set in the arguments, scans are never looked up.
        if (!arguments!!.getBoolean("isDisplay", false)) {
            //扫单号来取单
            toCheckOrderId(orderId, isFromScanner)
        }
    }

    protected fun toCheckOrderId(orderId: String, fromScanner: Boolean) {
        val loadingDialog = LoadingDialog(_mActivity).apply {
            setCancelable(false)
            show()
        }
        // A new Retrofit client is built for each lookup, and the coroutine waits until the
        // lifecycle is at least CREATED.
        this.lifecycleScope.launchWhenCreated {
            val domainUrl = fetchCallUrl()
            val orderInfo = Retrofit.Builder().client(OKHttpWrapper.getClientInstance()).addConverterFactory(GsonConverterFactory.create()).baseUrl(domainUrl).build().create(TypeFourService::class.java).getOrderInfo(orderId, fromScanner).awaitFlashResponse()
            loadingDialog.dismiss()
            // A null response or any code other than 1 dismisses the dialog and leaves the screen
            // unchanged.
            orderInfo?.run {
                if (code != 1) {
                    return@launchWhenCreated
                }
                this
            }?.data?.run {
                pno = orderId
                toStartPick(this)
            }
        }
    }

    override fun getLayoutRes(): Int = R.layout.fragment_qiuck
}
