/*
 * Task details screen that routes the pick-detail and quick-pick actions to their fragments, and
 * shows the transfer-type label only for convertible tasks.
 */
package com.velmebex.express.pickup.type1

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.velmebex.express.courier.R
import com.velmebex.express.pickup.BaseTaskDetailsFragment
import com.velmebex.express.pickup.type3.QuickPickDetailFragment

class ConvertTaskDetailsFragment : BaseTaskDetailsFragment() {
    override fun toPickDetail() {
        start(PickDetailFragment())
    }

    override fun toQuickPick() {
        start(QuickPickDetailFragment())
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(view, savedInstanceState)
        // The label is hidden when pickupData is null or convert_enabled is false or null; only an
        // explicit true shows it.
        requireView().findViewById<TextView>(R.id.transferType).visibility =
            if (pickupData?.convert_enabled == true) View.VISIBLE else View.GONE
    }
}
