/*
 * Fills an Anko alert with the completion hint, and both confirming and cancelling hand control
 * back to the fragment's judgeCompleteEnable check.
 */
package com.velmebex.express.pickup

import android.content.DialogInterface
import com.velmebex.express.courier.R
import org.jetbrains.anko.AlertBuilder

internal class CompleteDialogBuilder(
    private val fragment: BasePickDetailFragment
) : (AlertBuilder<out DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.message = fragment.getString(R.string.completeHint)
        // Dismissing does not fire onCancelled, so judgeCompleteEnable runs once whichever way the
        // dialog closes.
        builder.positiveButton(android.R.string.yes) {
            it.dismiss()
            fragment.judgeCompleteEnable()
        }
        builder.onCancelled {
            fragment.judgeCompleteEnable()
        }
    }
}
