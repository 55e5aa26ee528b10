/*
 * Answers both hint-dialog button callbacks with no action, so either click does nothing.
 */
package com.velmebex.express.pickup

import com.velmebex.widget.dialog.HintDialog

class BasePickDetailFragmentEmptyClickListener : HintDialog.ButtonClickListener {
    override fun rightClick() {

    }

    override fun leftClick() {
    }
}
