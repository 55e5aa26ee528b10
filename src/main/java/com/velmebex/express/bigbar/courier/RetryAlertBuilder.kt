/*
 * Configures an alert for a failed network link, with a try-again button that reruns the
 * fragment's calculatePrice. Because it implements the function type, an instance can be passed
 * anywhere an Anko alert builder lambda is accepted.
 */
package com.velmebex.express.bigbar.courier

import android.content.DialogInterface
import com.velmebex.express.courier.R
import org.jetbrains.anko.AlertBuilder

class RetryAlertBuilder(private val fragment: DeviceLabelOrderFragment) : (AlertBuilder<out DialogInterface>) -> Unit {

    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.setMessage(fragment.getString(R.string.net_link_fail))
        builder.positiveButton(fragment.getString(R.string.try_again)) {
            fragment.calculatePrice()
        }
    }
}
