/*
 * Implements the dialog button listener with both clicks left empty, for dialogs needing no
 * action.
 */
package com.velmebex.express.bigbar.keeper

import com.velmebex.widget.dialog.HintDialog

// 空实现类
class NoOpDialogListenerFirst : HintDialog.ButtonClickListener {
    override fun leftClick() {
        // 空实现左键点击事件
    }

    override fun rightClick() {
        // 空实现右键点击事件
    }
}
