/*
 * Puts a HintDialogView into the alert, with the complete-task hint and an acknowledge label. Its
 * confirm button only dismisses the dialog and makes no further call into the fragment.
 */
package com.velmebex.express.pickup

import android.content.DialogInterface
import com.velmebex.core.app.ExpressApplication
import com.velmebex.express.courier.R
import com.velmebex.widget.dialog.HintDialogView
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AlertBuilder

internal class HintCompleteT6TaskBuilder(
    private val fragment: BasePickDetailFragment,
    private val dialog: Ref.ObjectRef<*>
) : (AlertBuilder<out DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        // The Ref is read only at click time, so the caller may store the built dialog afterwards,
        // and if it is still null the safe call skips the dismissal.
        builder.customView =
            HintDialogView(fragment._mActivity).setViewText(
                fragment.getString(R.string.hintClickCompleteTask),
                ExpressApplication.instance().resources.getString(R.string.knows)
            ).onConfirmClickListener {
                (dialog.element as DialogInterface?)?.dismiss()
            }
    }
}
