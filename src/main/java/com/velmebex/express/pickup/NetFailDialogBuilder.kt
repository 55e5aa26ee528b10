/*
 * Sets up a retry prompt for a failed network link. Retry calls the fragment's initResource again,
 * and cancel goes back through the activity.
 */
package com.velmebex.express.pickup

import android.content.DialogInterface
import com.velmebex.express.courier.R
import org.jetbrains.anko.AlertBuilder

class NetFailDialogBuilder (private val fragment:PickupCancelMarkFragment):(AlertBuilder<out DialogInterface>) -> Unit{
    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        with(builder){
            message = fragment.getString(R.string.net_link_fail)
            positiveButton(fragment.getString(R.string.try_again)){
                fragment.initResource()
            }
            negativeButton(fragment.getString(com.velmebex.express.update.R.string.cancel)){
                fragment._mActivity.onBackPressed()
            }
            // The back key and outside touches cannot close it, so one of the two buttons must be
            // chosen.
            isCancelable = false
        }
    }
}
