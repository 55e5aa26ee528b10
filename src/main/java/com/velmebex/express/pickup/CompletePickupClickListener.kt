/*
 * Disables the complete-pickup button against repeat taps. A category-1 task whose detail reports
 * uncollected parcels then gets a confirmation alert and stops there. Otherwise the fragment's
 * completion hint runs.
 */
package com.velmebex.express.pickup

import android.view.View
import android.widget.TextView
import com.velmebex.express.courier.R
import org.jetbrains.anko.alert

internal class CompletePickupClickListener(private val outer: BasePickDetailFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        outer.requireView().findViewById<TextView>(R.id.tvCompletePickup).isEnabled = false
        if ((outer._mActivity as? PickupActivity)?.mPickTaskDetail?.pickup_category == 1) {
            // A null detail, or a host that isn't PickupActivity, skips the alert.
            if ((outer._mActivity as? PickupActivity)?.mPickupDetail != null && (outer._mActivity as? PickupActivity)?.mPickupDetail!!.not_collected_parcel_number > 0) {
                outer._mActivity.alert(CompleteDialogBuilder(outer)).show()
                return
            }
        }
        outer.hintCompeteInfo()
    }
}
