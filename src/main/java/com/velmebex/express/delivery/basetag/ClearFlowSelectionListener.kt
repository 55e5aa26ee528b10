/*
 * Click handler that dismisses the dialog held in the shared reference, if one is set, and resets
 * both tag layouts to an empty selection. Unlike the call handler, it leaves markInfo alone and
 * places no call.
 */
package com.velmebex.express.delivery.basetag

import android.content.DialogInterface
import android.view.View
import com.velmebex.express.courier.R
import com.velmebex.widget.flowlayout.TagFlowLayout
import kotlin.jvm.internal.Ref

class ClearFlowSelectionListener(private val fragment: BaseTagFragment,
                                          private val alertDialog: Ref.ObjectRef<DialogInterface?>)
    : View.OnClickListener {

    override fun onClick(v: View) {
        alertDialog.element?.dismiss()
        // A missing view or adapter skips the reset without error.
        fragment.view?.findViewById<TagFlowLayout>(R.id.flowMark)?.adapter?.setSelectedList(HashSet())
        fragment.view?.findViewById<TagFlowLayout>(R.id.difficultMark)?.adapter?.setSelectedList(HashSet())
    }
}
