/*
 * Handles a tap on a mark tag and always dismisses the dialog first. Mark id 74 is stored as
 * markInfo and opens RemarkOnlyFragment for a result with request code 19. Any other mark clears
 * the choice at once. judgeSubmit runs last on both paths.
 */
package com.velmebex.express.delivery.basetag

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import com.velmebex.express.configuration.data.ConfigItem
import com.velmebex.express.delivery.RemarkOnlyFragment
import com.velmebex.express.courier.R
import com.velmebex.widget.flowlayout.TagFlowLayout
import kotlin.jvm.internal.Ref

class MarkItemClickListener(private val fragment: BaseTagFragment,
                            private val mark: ConfigItem,
                            private val alertDialog: Ref.ObjectRef<DialogInterface?>)

    : View.OnClickListener {

    override fun onClick(v: View) {
        alertDialog.element?.dismiss()
        if (mark.id == 74L) {
            fragment.markInfo = mark
            fragment.startForResult(RemarkOnlyFragment().apply {
                arguments = Bundle().apply {
                    putString("title", mark.text)
                    putLong("markId", mark.id)
                    // arguments!! throws if the fragment has no arguments bundle, and a missing
                    // task_id becomes an empty string.
                    putString("task_id", fragment.arguments!!.getString("task_id", ""))
                    // The == true check turns a null arguments bundle into false.
                    putBoolean("chooseTag", fragment.arguments?.getBoolean("chooseTag", false) == true)
                }
            }, 19)
            // On this path the selection is cleared 500 ms later through the difficultMark view,
            // not at once.
            fragment.requireView().findViewById<TagFlowLayout>(R.id.difficultMark).postDelayed(ClearChooseRunnable(fragment), 500)
        } else {
            fragment.clearChoose()
        }
        fragment.judgeSubmit()
    }
}
