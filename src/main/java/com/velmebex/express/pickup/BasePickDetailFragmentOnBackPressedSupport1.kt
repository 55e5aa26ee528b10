/*
 * Fills an Anko alert builder with a hint dialog view showing the complete-task hint and a confirm
 * label. The confirm click goes to a handler that dismisses whatever dialog the shared reference
 * holds.
 */
package com.velmebex.express.pickup

import android.content.DialogInterface
import com.velmebex.core.app.ExpressApplication
import com.velmebex.express.courier.R
import com.velmebex.widget.dialog.HintDialogView
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AlertBuilder

internal class BasePickDetailFragmentOnBackPressedSupport1(private val outer: BasePickDetailFragment, dialog: Ref.ObjectRef<DialogInterface>) : (AlertBuilder<out DialogInterface>) -> Unit {
    /**
     * Exposed so the confirm handler can reach the reference and dismiss the dialog it holds.
     */
    val dialog=dialog
    override fun invoke(ui: AlertBuilder<out DialogInterface>) {
        // The hint text comes from the fragment, while the button label comes from the
        // application's resources.
        ui.customView = HintDialogView(outer._mActivity).setViewText(outer.getString(R.string.hintClickCompleteTask), ExpressApplication.instance().resources.getString(R.string.knows)).onConfirmClickListener(
                BasePickDetailFragmentOnBackPressedSupport1Confirm(this))
    }
}
