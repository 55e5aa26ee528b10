/*
 * Shows a delivery screen whose back button is relabelled to start a transport-response pickup,
 * alongside the delivery confirm button. onViewPrepared wires the back button and hint, then
 * enables each button from the hosting DeliveryActivity's mDeliveryData. onFragmentResult repeats
 * that enabling after a child fragment returns and sets the activity result to OK. Tapping the
 * back button runs toGetResponseInfo, which fetches response info for recent_pno and opens
 * TransportResponsePickupFragment. Tapping the hint shows its text in a dismissible dialog.
 */
package com.velmebex.express.delivery

import android.app.Activity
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
import retrofit2.converter.gson.GsonConverterFactory

class TransportResponseDeliveryFragment:DeliveryFragment() {

    lateinit var mRootView: View
    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        // The back button is enabled only when the host is a DeliveryActivity with data and
        // receipt_pickup_enabled is exactly false, so a null flag disables it.
        mRootView.findViewById<TextView>(R.id.tvBack).isEnabled = _mActivity as? DeliveryActivity != null &&
                                (_mActivity as? DeliveryActivity)?.mDeliveryData != null &&
                                (_mActivity as? DeliveryActivity)?.mDeliveryData?.receipt_pickup_enabled == false

        // Confirm is enabled when there is no DeliveryActivity or no data, or when
        // receipt_pickup_enabled is true and state is not 1. For example, a flag of true with
        // state 1 disables it, and so does a null flag when data exists.
        mRootView.findViewById<TextView>(R.id.tv_delivery_confrim).isEnabled = _mActivity as? DeliveryActivity == null ||
                                (_mActivity as? DeliveryActivity)?.mDeliveryData == null ||
                                ((_mActivity as? DeliveryActivity)?.mDeliveryData?.receipt_pickup_enabled == true &&
                                (_mActivity as? DeliveryActivity)?.mDeliveryData?.state != 1)
        // Runs after every child result, so the activity's caller receives RESULT_OK.
        _mActivity.setResult(Activity.RESULT_OK)
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(view, savedInstanceState)
        // mRootView is lateinit, so onFragmentResult and showDialog depend on this assignment
        // having run first.
        mRootView = view!!
        mRootView.findViewById<TextView>(R.id.tvBack).setOnClickListener {
            toGetResponseInfo()
        }
        mRootView.findViewById<TextView>(R.id.tvBack).text = getString(R.string.transportResponsePickup)
        mRootView.findViewById<TextView>(R.id.tvBack).visibility = View.VISIBLE
        mRootView.findViewById<TextView>(R.id.deliveryHint).visibility = View.VISIBLE
        // With no note, the hint shows only "*".
        mRootView.findViewById<TextView>(R.id.deliveryHint).text = "*"+((_mActivity as? DeliveryActivity)?.mDeliveryData?.ticket_detail_note ?: "")
        // Same enabling rules as onFragmentResult, so the two copies must stay in sync.
        mRootView.findViewById<TextView>(R.id.tvBack).isEnabled = _mActivity as? DeliveryActivity != null &&
                                                                (_mActivity as? DeliveryActivity)?.mDeliveryData != null &&
                                        (_mActivity as? DeliveryActivity)?.mDeliveryData?.receipt_pickup_enabled == false
        mRootView.findViewById<TextView>(R.id.tv_delivery_confrim).isEnabled = _mActivity as? DeliveryActivity == null ||
                (_mActivity as? DeliveryActivity)?.mDeliveryData == null ||
                ((_mActivity as? DeliveryActivity)?.mDeliveryData?.receipt_pickup_enabled == true &&
                (_mActivity as? DeliveryActivity)?.mDeliveryData?.state != 1)

        mRootView.findViewById<TextView>(R.id.deliveryHint).setOnClickListener{
            showDialog()
        }
    }

    private fun showDialog(){
        // Declared before the alert is built so the click listener can capture it; it is assigned
        // only when show() returns.
        var alertDialog: DialogInterface? = null
        alertDialog = _mActivity.alert{
            // The cast below requires the courier_hint layout's root to be a TextView, or it
            // throws.
            customView = LayoutInflater.from(_mActivity).inflate(R.layout.courier_hint, null).apply {
                setOnClickListener {
                    alertDialog?.dismiss()
                }
                (this as TextView).text = mRootView.findViewById<TextView>(R.id.deliveryHint).text
            }
        }.show()
        (alertDialog as? AlertDialog)?.setCancelable(true)
        (alertDialog as? AlertDialog)?.setCanceledOnTouchOutside(true)
    }

    private fun toGetResponseInfo(){
        val dialog = LoadingDialog(_mActivity)
        // Blocks the user until the request finishes; the dialog is dismissed whether or not a
        // response arrives.
        dialog.setCancelable(false)
        dialog.show()
        // launchWhenCreated suspends this block while the lifecycle is below CREATED.
        lifecycleScope.launchWhenCreated {
            // Builds a new Retrofit client on each tap, with its base URL read from fetchCallUrl.
            val api = Retrofit.Builder()
                .client(OKHttpWrapper.getClientInstance())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(fetchCallUrl())
                .build()
                .create(TaskService::class.java)
            // The button that triggers this is enabled only when mDeliveryData is non-null, and
            // this assertion relies on that.
            val deliveryData = (_mActivity as DeliveryActivity).mDeliveryData!!

            val deferred = api.getTransportResponseInfo(deliveryData.recent_pno)
            val response = deferred.awaitFlashResponse()
            dialog.dismiss()
            // A null response, or a code other than 1, closes the loading dialog and opens
            // nothing. On success, delivery_pno is filled from recent_pno before the result is
            // handed on.
            response?.takeIf { it.code == 1 }?.data?.let { returnData ->
                returnData.delivery_pno = (_mActivity as DeliveryActivity).mDeliveryData!!.recent_pno
                // Request code 132; the pickup screen's result comes back through
                // onFragmentResult.
                startForResult(TransportResponsePickupFragment().apply {
                    arguments = Bundle().apply {
                        putSerializable("exchangeData", returnData)
                    }
                }, 132)
            }

        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }
}
