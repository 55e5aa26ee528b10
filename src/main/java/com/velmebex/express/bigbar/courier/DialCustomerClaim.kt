/*
 * Runs the phone-contact check that comes before confirming a delivery. When
 * customer_claim_enabled is true, it first shows the customer-claim dialog with a do-nothing
 * dismiss callback. If getDeliveryPhoneContact returns false for recent_pno, a hint dialog offers
 * two buttons: skip the call, which sets voteConfirmed to true, or dial dst_phone and start
 * listening for call-state changes. When the contact check returns true, voteConfirmed becomes
 * false.
 */
package com.velmebex.express.bigbar.courier

import android.telephony.PhoneStateListener
import com.velmebex.express.util.getCallString
import com.velmebex.express.util.startCall
import com.velmebex.call.listener.CallStateListener
import com.velmebex.analytics2.Analytics
import com.velmebex.widget.dialog.HintDialog
import com.velmebex.express.courier.R
import timber.log.Timber

suspend fun DeliveredFragment.checkDeliveryCustomerClaim() {
    if (deliveryInfo?.customer_claim_enabled == true) {
        customerClaimDialog(CustomerClaimDismissAction)
    }
    // deliveryInfo!! throws if deliveryInfo is null, while the claim check above only skips its
    // dialog in that case.
    if (!getDeliveryPhoneContact(deliveryInfo!!.recent_pno)) {
        HintDialog(_mActivity).apply {
            setMessage(getString(R.string.the_platform_requires_that_the_package))
            setButtonMessage(getString(R.string.no_need_to_call_to_confirm), getString(R.string.dial_number))
            setListener(object : HintDialog.ButtonClickListener {
                override fun leftClick() {
                    voteConfirmed = true
                }

                override fun rightClick() {
                    Analytics.report("dial_task", null)
                    val number = getCallString(deliveryInfo?.dst_phone!!)
                    startCall(number, _mActivity)
                    Timber.i("[phone log] click delivery call ! [phone:$number]")
                    // The listener is kept in mFlashPhoneStateListener, and its callback,
                    // RightClickNoOpAction, does nothing when invoked.
                    mFlashPhoneStateListener =
                        CallStateListener.setCallListener(RightClickNoOpAction)
                    mTelephonyManager?.listen(mFlashPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
                }
            })
        }.show()
    } else {
        voteConfirmed = false
    }
}
