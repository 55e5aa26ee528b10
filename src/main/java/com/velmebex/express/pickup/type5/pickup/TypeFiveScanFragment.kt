/*
 * Scanning screen for type-five pickups. A scanned or typed code is checked against the server,
 * and a found order replaces this screen with the pickup fragment. When the arguments already hold
 * an order under "typeFourOrderInfo", that replacement happens as soon as the view is prepared,
 * without waiting for a scan. Pickup fragments added this way are removed again when this view is
 * destroyed.
 */
package com.velmebex.express.pickup.type5.pickup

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
import com.velmebex.express.task.TypeFiveService
import com.velmebex.express.task.data.TypeFiveOrderData
import com.velmebex.widget.dialog.LoadingDialog
import kotlinx.android.synthetic.main.fragment_type_five_scan.*
import retrofit2.Retrofit

class TypeFiveScanFragment :BaseScanFragment(){

    protected var isShowing = false

    companion object {
        const val ORDER_INFO_KEY = "typeFiveOrderInfo"
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_type_five_scan
    }

    /**
     * The fragment's own arguments bundle must be set, because of the !!. The order is added to
     * it, and the same bundle becomes the pickup fragment's arguments. With animation false, the
     * replace is posted 200 ms later through titleBar and commits allowing state loss. Otherwise
     * commitNow runs it at once.
     */
    private fun toStartPick(data: TypeFiveOrderData, animation: Boolean = true) {
        val pickupFragment = TypeFivePickupFragment.newInstance()
        val bundle = arguments!!
        bundle.putSerializable(ORDER_INFO_KEY, data)
        pickupFragment.arguments = bundle
        if (!animation) {
            titleBar.postDelayed({
                fragmentManager?.beginTransaction()
                        ?.replace(R.id.contentContainer, pickupFragment)
                        ?.commitAllowingStateLoss()
            }, 200)
        } else {
            fragmentManager?.beginTransaction()?.replace(R.id.contentContainer, pickupFragment)?.commitNow()

        }

    }

    private fun initListener() {
        titleBar.tvTitle.text = getString(R.string.pick_up)
    }

    /**
     * Disabling stops any running scan before the scanner and toScan views are turned off.
     * Enabling only turns the views back on.
     */
    fun changeScanEnable(canScan: Boolean) {
        if (!canScan) {
            toStopScan()
        }
        scanner.isEnabled = canScan
        toScan.isEnabled = canScan
    }

    /**
     * Flags handed to the base class for its input screen. The keys are read outside this class.
     */
    override fun getInputParams(): Bundle {
        return Bundle().apply {
            putBoolean("isNoTh", true)
            putBoolean("otherSymbol", true)
        }

    }

    override fun onDestroyView() {
        // The matches are gathered first and removed in a second pass, so the fragment list is not
        // changed while it is being walked. Each pickup fragment is removed in its own
        // transaction, and all of this happens before super tears the view down.
        val list = ArrayList<Fragment>()
        fragmentManager?.fragments?.forEach {
            if (it is TypeFivePickupFragment) {
                list.add(it)
            }
        }
        list.forEach {
            fragmentManager?.beginTransaction()
                    ?.remove(it)
                    ?.commitAllowingStateLoss()
        }
        super.onDestroyView()
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(view, savedInstanceState)
        setFragmentResult(Activity.RESULT_OK, Bundle())
        packCodeID.tvName.text = getString(R.string.labelNumber)
        initListener()
        setFragmentResult(Activity.RESULT_OK, Bundle())

        // Only a TypeFiveOrderData under that key triggers the jump, using the delayed commit. A
        // null or any other value leaves the scan screen showing.
        when (val orderInfo = arguments?.getSerializable("typeFourOrderInfo")) {
            is TypeFiveOrderData -> {
                toStartPick(orderInfo, false)
            }
        }
    }

    override fun scanResult(result: String, isFromScanner: Boolean, inputData: InputData?) {

        val showMsg = result + resources.getString(R.string.hint_aready_scan)

        // A repeat scan is stopped here. If packCodeID's tag is "A1" and "A1" is scanned again, a
        // toast reading "A1" plus the already-scanned hint appears and no request is sent.
        if (packCodeID.tag != null && packCodeID.tag as String == result) {
            Toast.makeText(requireActivity(), showMsg, Toast.LENGTH_SHORT).show()
            return
        }
        // In display mode, scans are ignored without any message.
        if (arguments!!.getBoolean("isDisplay", false)) {
            return
        }
        toCheckOrderId(result, isFromScanner)


    }

    /**
     * A non-cancelable loading dialog blocks input until the reply arrives, and a new Retrofit
     * service is built for each call. The dialog closes whatever the outcome. Only code 1 with
     * non-null data moves on to pickup; any other reply leaves the screen as it was.
     */
    protected fun toCheckOrderId(orderId: String, fromScanner: Boolean) {
        val dialog = LoadingDialog(_mActivity).apply {
            setCancelable(false)
            show()
        }
        lifecycleScope.launchWhenCreated {
            val data = Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build()
                    .create(TypeFiveService::class.java)
                    .getOrderInfo(orderId, fromScanner)
                    .awaitFlashResponse()
            dialog.dismiss()
            if (data != null && data.code == 1) {
                data.data?.let { orderInfo->
                   toStartPick(orderInfo)
                }
            }
        }
    }

}
