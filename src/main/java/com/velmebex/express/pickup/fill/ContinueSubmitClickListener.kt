/*
 * Handles the two buttons of a HintDialog shown before a pickup order is submitted. leftClick
 * branches on the fragment's over-weight status: 2 asks for confirmation and then submits with
 * skipping_tips set, 3 only shows the message, and any other value submits at once. Every path
 * that does not submit, and rightClick, re-enables the submit view.
 */
package com.velmebex.express.pickup.fill

import android.widget.TextView
import com.velmebex.express.courier.R
import com.velmebex.express.pack.getStringReplaceWeight
import com.velmebex.express.task.data.PickupBody
import com.velmebex.ids.R.id as ViewIds
import com.velmebex.widget.dialog.HintDialog
import com.velmebex.widget.dialog.LoadingDialog
import org.jetbrains.anko.alert

class ContinueSubmitClickListener(
    private val fragment: BaseFillFragment,
    private val body: PickupBody
) : HintDialog.ButtonClickListener {
    override fun leftClick() {
        val loadingDialog = LoadingDialog(fragment._mActivity)
        loadingDialog.setCancelable(false)
        // The weight bounds come from the price calculation and are null whenever the status is 0.
        val strReplaceWeight = getStringReplaceWeight(fragment.mIsOverWeightStatus, fragment.mMinWeight, fragment.mMaxWeight)
        if (fragment.mIsOverWeightStatus == 2) {
            fragment.requireActivity().alert {
                message = strReplaceWeight
                positiveButton(fragment.getString(R.string.yes)) {
                    loadingDialog.show()
                    // This replaces any earlier skipping_tips with a list holding only 2, which
                    // matches the confirmed status.
                    body.skipping_tips = listOf<Int>(2)
                    fragment.submitOrder(loadingDialog, body)
                }
                negativeButton(fragment.getString(R.string.no)) {
                    fragment.requireView().findViewById<TextView>(ViewIds.submit).isEnabled = true
                }
            }.show()
        } else if (fragment.mIsOverWeightStatus == 3) {
            fragment.requireActivity().alert {
                message = strReplaceWeight
                // Status 3 offers no way to continue; confirming only re-enables submit so the
                // user can change the parcel.
                positiveButton(fragment.getString(com.velmebex.express.update.R.string.confirm)) {
                    fragment.requireView().findViewById<TextView>(ViewIds.submit).isEnabled = true
                }
            }.show()
        } else {
            loadingDialog.show()
            fragment.submitOrder(loadingDialog, body)
        }
    }

    override fun rightClick() {
        // This finds submit through the activity, using the courier module's R.id rather than the
        // fragment view.
        fragment._mActivity.findViewById<TextView>(R.id.submit).isEnabled = true
    }
}
