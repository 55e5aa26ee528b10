/*
 * Shows a non-cancelable dialog that lists strings passed in its arguments, with a count, a go
 * button and a close icon. The host sets the two callbacks and puts an ArrayList<String> under
 * dataKey before showing it. onViewCreated fills the list and wires the buttons, and onStart then
 * sizes the window.
 */
package com.velmebex.backyard.attendance.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.DialogFragment
import com.velmebex.backyard.attendance.R
import com.velmebex.backyard.attendance.adapter.StringListAdapter
import com.velmebex.backyard.attendance.widget.MaxHeightRecyclerView

class NotAuditDialog : DialogFragment() {
    /**
     * Runs from the close icon's click, and so also on Back, just before the dialog dismisses
     * itself.
     */
    var mOnCancelClick: (() -> Unit)? = null
    /**
     * Runs from the go button; on this path the dialog does not dismiss itself.
     */
    var mOnJumpClick: (() -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_not_audit, null)
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.apply {
            // 透明背景，宽度为屏幕宽度减去两侧边距
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val dm = DisplayMetrics()
            activity?.windowManager?.defaultDisplay?.getMetrics(dm)
            attributes = attributes?.apply {
                // Subtracts the margin dimension once for each side: with a 1080 px wide screen
                // and a margin that resolves to 45 px, the width is 1080 - 90 = 990. If the
                // activity is gone, the margin counts as 0.
                width = dm.widthPixels - (activity?.resources?.getDimension(R.dimen.view_margin_padding_15)?.toInt() ?: 0) * 2
                height = WindowManager.LayoutParams.WRAP_CONTENT
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Back on key-up is routed to the dialog_not_audit_cancel view's click and consumed, since the dialog is
        // not cancelable.
        dialog?.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event != null && event.action == KeyEvent.ACTION_UP) {
                requireView().findViewById<AppCompatImageView>(R.id.dialog_not_audit_cancel).callOnClick()
                return@setOnKeyListener true
            }
            false
        }

        dialog?.setCancelable(false)//按返回键不消失
        dialog?.setCanceledOnTouchOutside(false)//点击外层不消失
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)//不显示标题栏

        // Without a matching list in the arguments the method returns here, so the rows, the count
        // and both button listeners stay unset.
        val list = (arguments?.getSerializable(dataKey) as? ArrayList<String>) ?: return
        // Keeps only the items at indices 0, 7, 14 and so on, then drops empty strings; from 15
        // items at most 3 rows are shown.
        requireView().findViewById<MaxHeightRecyclerView>(R.id.dialog_not_audit_rv).adapter = StringListAdapter(
                list.mapIndexed { index, item ->
                    if (index % 7 == 0) item else ""
                }.filter { it.isNotEmpty() } as ArrayList<String>
        )
        // Both values are set to zero, so the scrollbar fade starts with no delay and takes no
        // time.
        requireView().findViewById<MaxHeightRecyclerView>(R.id.dialog_not_audit_rv).setScrollBarDefaultDelayBeforeFade(0)
        requireView().findViewById<MaxHeightRecyclerView>(R.id.dialog_not_audit_rv).setScrollBarFadeDuration(0)
        // The count uses the size of the full list, not the number of rows kept above.
        requireView().findViewById<TextView>(R.id.dialog_not_audit_count).text = String.format(getString(R.string.hav_not_audit_unit), list.size)
        requireView().findViewById<TextView>(R.id.dialog_not_audit_go).setOnClickListener {
            mOnJumpClick?.invoke()
        }
        requireView().findViewById<AppCompatImageView>(R.id.dialog_not_audit_cancel).setOnClickListener {
            mOnCancelClick?.invoke()
            dialog?.dismiss()
        }
    }

    companion object {
        /**
         * Arguments key for the ArrayList<String> that onViewCreated reads.
         */
        const val dataKey = "key_data"
    }
}
