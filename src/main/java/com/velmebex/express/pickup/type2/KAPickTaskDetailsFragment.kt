/*
 * Opens KAPickDetailFragment as the pickup detail page for this task type.
 */
package com.velmebex.express.pickup.type2

import com.velmebex.express.pickup.BaseTaskDetailsFragment

class KAPickTaskDetailsFragment : BaseTaskDetailsFragment() {

    override fun toPickDetail() {
        start(KAPickDetailFragment())
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
