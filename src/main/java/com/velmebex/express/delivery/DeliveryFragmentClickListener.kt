/*
 * Handles a click on the delivery screen by deciding whether to offer the customer store pick-up.
 * It checks the user's pick-up-store flag, then suspends on the fragment's isSelfRaise check for
 * the delivery's destination phone and parcel number. A yes answer opens a prompt whose buttons
 * lead either to the no-call dialog or to a send-message request. Every other path ends in
 * showNoNeedToCallDialog. The host activity must be a DeliveryActivity with non-null
 * mDeliveryData.
 */
package com.velmebex.express.delivery

import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.helper.DeliveryHelper
import com.velmebex.express.task.DeliverTaskService
import com.velmebex.resources.base.R
import com.velmebex.widget.dialog.HintDialog
import com.velmebex.widget.dialog.LoadingDialog
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class DeliveryFragmentClickListener(private val fragment: DeliveryFragment) : View.OnClickListener {

    override fun onClick(v: View?) {
        // Without user info the click is ignored and no dialog appears.
        val info = DeliveryHelper.deliveryService.getUserInfo() ?: return
        if (info.pick_up_store_enabled == true) {
            // The coroutine is scoped to the fragment and waits until its lifecycle is at least
            // CREATED.
            fragment.lifecycleScope.launchWhenCreated {

                val loading = LoadingDialog(fragment.requireActivity()).apply {
                    // The dialog cannot be cancelled, so the user cannot dismiss it while the
                    // check runs.
                    setCancelable(false)
                }
                loading.show()
                // The finally block dismisses the loading dialog even if isSelfRaise throws, and
                // the exception still propagates.
                val isSelfPickup = try {
                    fragment.isSelfRaise(
                        (fragment.activity as DeliveryActivity).mDeliveryData!!.dst_phone,
                        (fragment.activity as DeliveryActivity).mDeliveryData!!.pno
                    )
                } finally {
                    loading.dismiss()
                }

                if (isSelfPickup) {
                    HintDialog(fragment.requireActivity()).apply {
                        setMessage(fragment.getString(R.string.whether_the_customer_is_willing_to_pick_up_the))
                        setButtonMessage(
                            fragment.getString(R.string.no_send_message),
                            fragment.getString(R.string.yes_send_message)
                        )
                        // The left button leads to the no-call dialog, and the right button sends
                        // the pick-up message.
                        setListener(object : HintDialog.ButtonClickListener{
                            override fun leftClick() {
                                fragment.showNoNeedToCallDialog()
                            }

                            override fun rightClick() {

                                // The button callback is not a suspend function, so a new
                                // coroutine runs the network request.
                                fragment.lifecycleScope.launchWhenCreated {
                                    // Service bound to the call URL with the shared OkHttp client
                                    val service = Retrofit.Builder()
                                        .client(OKHttpWrapper.getClientInstance())
                                        .addConverterFactory(GsonConverterFactory.create())
                                        .baseUrl(fetchCallUrl())
                                        .build()
                                        .create(DeliverTaskService::class.java)
                                    // The Retrofit service is built for each tap, using the shared
                                    // client and the current call URL.
                                    val result = service.uShopSendMessage(
                                        (fragment.activity as? DeliveryActivity)?.mDeliveryData!!.id
                                    ).awaitFlashResponse()

                                    result?.apply {
                                        // Only code 1 shows the success toast; a null result or
                                        // any other code gives no feedback.
                                        if (this.code == 1) {
                                            val msg = fragment.getString(R.string.message_has_been_send)
                                            Toast.makeText(fragment.requireActivity(), msg, Toast.LENGTH_SHORT).show()
                                        }
                                    }
                                }

                            }
                        })
                        show()
                    }
                } else {
                    fragment.showNoNeedToCallDialog()
                }
            }
        } else {
            fragment.showNoNeedToCallDialog()
        }
    }
}
