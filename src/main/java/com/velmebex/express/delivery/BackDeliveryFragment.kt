/*
 * Adds a back button and a tappable hint to the delivery screen, and enables either back or
 * confirm from exchange_enabled and state in the host DeliveryActivity's mDeliveryData. Tapping
 * back loads exchange info for recent_pno through TaskService and opens BackPickupFragment for a
 * result. When that fragment returns, onFragmentResult recomputes both button states from the same
 * data.
 */
package com.velmebex.express.delivery

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.courier.R
import com.velmebex.express.task.TaskService
import com.velmebex.widget.dialog.LoadingDialog
import org.jetbrains.anko.alert
import retrofit2.Retrofit

class BackDeliveryFragment : DeliveryFragment() {

    lateinit var mTvBack:View
    lateinit var mDeliveryHint:TextView
    lateinit var mRootView: View

    companion object {
        /**
         * Used when starting BackPickupFragment, but onFragmentResult below recomputes the button
         * states whatever request code arrives.
         */
        const val REQUEST_CODE_EXCHANGE = 132

        const val EXCHANGE_DATA_KEY = "exchangeData"
    }

    override fun onFragmentResult(
        requestCode: Int,
        resultCode: Int,
        data: Bundle?
    ) {
        super.onFragmentResult(requestCode, resultCode, data)
        // Confirm is enabled only when exchange_enabled is exactly true and state is not 1. A null
        // exchange_enabled disables it here, whereas onViewPrepared leaves it enabled.
        mRootView.findViewById<TextView>(R.id.tv_delivery_confrim).isEnabled = (_mActivity as? DeliveryActivity)?.mDeliveryData?.exchange_enabled == true && (_mActivity as? DeliveryActivity)?.mDeliveryData?.state != 1
        // Back is enabled only when exchange_enabled is exactly false, so back and confirm are
        // never enabled together.
        mTvBack.isEnabled = (_mActivity as? DeliveryActivity)?.mDeliveryData?.exchange_enabled == false
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(view, savedInstanceState)
        // A null view throws here, and later callbacks read these cached views.
        mRootView = view!!
        mTvBack = mRootView.findViewById<TextView>(R.id.tvBack)
        mDeliveryHint = mRootView.findViewById<TextView>(R.id.deliveryHint)
        mTvBack.setOnClickListener {
            refreshViews()
        }
        mTvBack.visibility = View.VISIBLE
        mDeliveryHint.visibility = View.VISIBLE
        mDeliveryHint.text = "*${(_mActivity as? DeliveryActivity)?.mDeliveryData?.ticket_detail_note ?: ""}"
        mTvBack.isEnabled = (_mActivity as? DeliveryActivity)?.mDeliveryData?.exchange_enabled == false
        // Unlike onFragmentResult, a null exchange_enabled counts as enabled here, and state 1
        // still disables confirm.
        mRootView.findViewById<TextView>(R.id.tv_delivery_confrim).isEnabled = (_mActivity as? DeliveryActivity)?.mDeliveryData?.exchange_enabled != false && (_mActivity as? DeliveryActivity)?.mDeliveryData?.state != 1

        mRootView.findViewById<TextView>(R.id.deliveryHint).setOnClickListener {
            showNoNeedToCallDialog()
        }
    }

    override fun showNoNeedToCallDialog() {
        // Declared before it is assigned so that the custom view's click listener can dismiss the
        // dialog; it is set once show() returns.
        var alertDialog:DialogInterface? = null
        alertDialog = _mActivity.alert {
            customView = (LayoutInflater.from(_mActivity).inflate(R.layout.courier_hint, null) as TextView).also {
                it.setOnClickListener {
                    alertDialog?.dismiss()
                }
                it.text = mRootView.findViewById<TextView>(R.id.deliveryHint).text
            }
        }.show()

        (alertDialog as? AlertDialog)?.setCancelable(true)
        (alertDialog as? AlertDialog)?.setCanceledOnTouchOutside(true)
    }

    private fun refreshViews() {
        lifecycleScope.launchWhenCreated {
            val loadingDialog = LoadingDialog(_mActivity)
            loadingDialog.setCancelable(false)
            loadingDialog.show()

            val service = Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build()
                    .create(TaskService::class.java)
            // Requires the host to be a DeliveryActivity with a non-null mDeliveryData, or the
            // cast or !! throws inside the coroutine.
            val response = service.getExchangeInfo((_mActivity as DeliveryActivity).mDeliveryData!!.recent_pno)

            val responseData = response.awaitFlashResponse()

            // Dismissed before the check so that the loading dialog also closes on failure.
            loadingDialog.dismiss()
            // A null response or any code other than 1 ends silently and leaves the screen
            // unchanged.
            if (responseData == null || responseData.code != 1) return@launchWhenCreated

            responseData.data?.also {
                // Copies the pno the request was made for onto the exchange data before it is
                // serialized into the arguments.
                it.delivery_pno = (_mActivity as DeliveryActivity).mDeliveryData!!.recent_pno
                val backPickupFrag = BackPickupFragment()
                val arg = Bundle()
                arg.putSerializable(EXCHANGE_DATA_KEY, it)
                backPickupFrag.arguments = arg
                startForResult(backPickupFrag, REQUEST_CODE_EXCHANGE)
            }
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()

    }
}
