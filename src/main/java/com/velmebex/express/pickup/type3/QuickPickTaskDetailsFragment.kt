/*
 * Opens QuickPickDetailFragment as the pickup detail page for this task type.
 */
package com.velmebex.express.pickup.type3

import com.velmebex.express.pickup.BaseTaskDetailsFragment

class QuickPickTaskDetailsFragment : BaseTaskDetailsFragment() {

    override fun toPickDetail() {
        start(QuickPickDetailFragment())
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
