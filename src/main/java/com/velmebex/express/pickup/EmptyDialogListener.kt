/*
 * Dialog button listener whose left and right clicks both do nothing.
 */
package com.velmebex.express.pickup

import com.velmebex.widget.dialog.HintDialog.ButtonClickListener

/**
 * 空的弹窗监听
 */
class EmptyDialogListener : ButtonClickListener {
    override fun leftClick() {
    }

    override fun rightClick() {
    }
}
