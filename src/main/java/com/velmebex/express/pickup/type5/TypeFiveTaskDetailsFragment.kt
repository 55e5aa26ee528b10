/*
 * Sends the base details screen's toPickDetail step to the type-five pickup detail page.
 */
package com.velmebex.express.pickup.type5

import com.velmebex.express.pickup.BaseTaskDetailsFragment

class TypeFiveTaskDetailsFragment : BaseTaskDetailsFragment() {
    override fun toPickDetail() {
        start(TypeFivePickupDetailFragment())
    }
}
