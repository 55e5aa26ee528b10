/*
 * Handles a tap on a sub-reason: it fills the fragment's reason fields, runs the fragment's submit
 * check, then closes the dialog.
 */
package com.velmebex.express.pickup

import android.view.View
import com.velmebex.express.pickup.adapter.CancelDetailAdapter

/**
 * 取消详细原因条目点击事件
 */
class CancelDetailItemClickListener(private val dialog:HintCancelReasonBuilder): CancelDetailAdapter.CancelItemClickListener {
    override fun onItemClick(view: View?, position: Int) {
        dialog.fragment.markInfo = dialog.mark
        // The position indexes markList, and a null list or a null id throws here.
        dialog.fragment.subCode  = dialog.markList?.get(position)?.id!!
        dialog.fragment.judgeSubmit()
        dialog.alertDialog.element?.dismiss()
    }
}
