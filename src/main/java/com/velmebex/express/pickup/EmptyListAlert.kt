package com.velmebex.express.pickup

import android.content.DialogInterface
import com.velmebex.express.courier.R
import org.jetbrains.anko.AlertBuilder

/**
 * The alert PickupCancelMarkFragment shows when no cancel reason could be loaded: it says so, and
 * its button closes the cancel screen (nothing can be chosen there).
 */
internal fun AlertBuilder<DialogInterface>.createEmptyListAlert(fragment: PickupCancelMarkFragment) {
    message = fragment.getString(R.string.no_cancel_reason)
    isCancelable = false
    positiveButton(android.R.string.ok) {
        it.dismiss()
        fragment._mActivity.finish()
    }
}
