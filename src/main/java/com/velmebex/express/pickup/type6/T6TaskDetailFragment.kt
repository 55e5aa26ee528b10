/*
 * Task detail screen for this pickup type. It builds on the base detail fragment, hides the
 * pay-type tab, and pushes T6PickDetailFragment when the base asks for pick details.
 */
package com.velmebex.express.pickup.type6

import android.os.Bundle
import android.view.View
import com.velmebex.express.pickup.BaseTaskDetailsFragment
import com.velmebex.express.courier.R.id as ViewIds
import com.velmebex.widget.tabview.DisplayTabView

class T6TaskDetailFragment : BaseTaskDetailsFragment() {


    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(view, savedInstanceState)
        // This runs after super, so the tab ends up hidden whatever visibility the base setup gave
        // it.
        val payType: DisplayTabView = this.view!!.findViewById(ViewIds.payType)
        payType.visibility = View.GONE
    }

    override fun toPickDetail() {
        start(T6PickDetailFragment())
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }
}
