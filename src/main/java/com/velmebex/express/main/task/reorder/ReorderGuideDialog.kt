/*
 * Shows a guide dialog anchored to the top of the window, with one hard-coded sample GuideItem in
 * a RecyclerView and a note whose two inserted phrases are drawn in a highlight color. The base
 * dialog inflates getLayoutRes() and then calls onViewPrepared, which builds the list and the
 * note. Tapping the root view or outside the dialog closes it. A caller can set onDismissAction to
 * react once the dialog goes away.
 */
package com.velmebex.express.main.task.reorder

import android.content.DialogInterface
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.velmebex.express.courier.R
import com.velmebex.express.main.task.reorder.delivery.GuideAdapter
import com.velmebex.express.main.task.reorder.delivery.GuideItem
import com.velmebex.widget.dialog.BaseDialogFragment

class ReorderGuideDialog : BaseDialogFragment() {

    /**
     * Optional callback invoked from onDismiss after the superclass handling; if left null,
     * dismissing does nothing extra.
     */
    var onDismissAction: (() -> Unit)? = null

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismissAction?.invoke()
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        if (view == null) return
        view.apply {
            // A tap on the root view closes the dialog, so the whole guide behaves as a
            // tap-to-close overlay.
            setOnClickListener { dismiss() }
        }

        val data = mutableListOf<GuideItem>()
        data.add(
            GuideItem(
                1,
                "เมืองตัวอย่าง",
                "อาคารตัวอย่าง 123 / 4-5 หมู่ที่ 6 ตำบลตัวอย่าง อำเภอตัวอย่าง เมืองตัวอย่าง 10000"
            )
        )
        val mAdapter = GuideAdapter()
        // The layout must contain this RecyclerView id, because the !! throws if findViewById
        // returns null.
        view.findViewById<RecyclerView>(R.id.fragment_task_reorder_guide_rv)!!.adapter = mAdapter
        mAdapter.updateData(data)

        val note_p_one = getString(R.string.delivery_pack_reorder_mask_note_p_one)
        val note_p_two = getString(R.string.delivery_pack_reorder_mask_note_p_two)
        val formatNote = getString(R.string.delivery_pack_reorder_mask_note)
        // formatNote supplies placeholders that receive the two parts, so each part appears
        // verbatim inside note and can be located with indexOf below.
        val note = formatNote.format(note_p_one, note_p_two)

        val noteView = view.findViewById<TextView>(R.id.fragment_task_reorder_guide_note)!!
        val spannableStr = SpannableStringBuilder(note)
        // Highlight both inserted parts of the note
        view.apply {
            // Each span covers the first occurrence of its part. For a note of "Tap A then B" with
            // part one "A", the span runs from index 4 to 5. SPAN_EXCLUSIVE_EXCLUSIVE keeps the
            // color from spreading to text inserted at either edge.
            spannableStr.setSpan(
                ForegroundColorSpan(resources.getColor(R.color.color_ff0f)),
                note.indexOf(note_p_one),
                note.indexOf(note_p_one) + note_p_one.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            spannableStr.setSpan(
                ForegroundColorSpan(resources.getColor(R.color.color_ff0f)),
                note.indexOf(note_p_two),
                note.indexOf(note_p_two) + note_p_two.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            noteView.text = spannableStr
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun getLayoutRes(): Int = R.layout.fragment_task_reorder_guide

    override fun isCanceledOnTouchOutside(): Boolean = true

    /**
     * Anchors the dialog to the top of the window instead of the base gravity.
     */
    override fun getGravity(): Int = Gravity.TOP
}
