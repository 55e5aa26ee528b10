package com.velmebex.express.delivery

import com.velmebex.core.activity.ShellActivity
import com.velmebex.express.task.data.DeliveryData

/**
 * mDeliveryData stays null until something assigns it.
 */
class DeliveryActivity: ShellActivity() {
    var mDeliveryData: DeliveryData? = null

    /** How the delivery was opened; OTHER_TYPE (a task row) asks for the parcel scan before signing when scan_check_before_delivery_enable is on. */
    var mDeliveryType = OTHER_TYPE

    companion object {
        const val OTHER_TYPE = 0
    }
}
