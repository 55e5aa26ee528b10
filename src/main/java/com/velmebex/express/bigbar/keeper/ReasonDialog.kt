package com.velmebex.express.bigbar.keeper

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import com.velmebex.express.courier.R

/**
 * 留仓原因选择弹窗: a full-screen dialog holding the reason tags (flowMark) under a title bar
 * (title_difficult_reason). It shows itself when built and hands its content view to the
 * listener, which fills the tags and wires the buttons (ReserveReasonFragment).
 */
class ReasonDialog(context: Context, listener: OnContentShowListener, themeResId: Int) : Dialog(context, themeResId) {

    interface OnContentShowListener {
        fun onShow(contentView: View)
    }

    init {
        val contentView = LayoutInflater.from(context).inflate(R.layout.dialog_reason, null)
        setContentView(contentView)
        setCancelable(false)
        listener.onShow(contentView)
        show()
    }
}
