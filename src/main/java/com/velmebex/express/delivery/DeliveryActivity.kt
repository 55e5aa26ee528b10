package com.velmebex.express.delivery

import com.velmebex.core.activity.ShellActivity
import com.velmebex.express.task.data.DeliveryData

/**
 * mDeliveryData stays null until something assigns it.
 */
class DeliveryActivity: ShellActivity() {
    var mDeliveryData: DeliveryData? = null
}
