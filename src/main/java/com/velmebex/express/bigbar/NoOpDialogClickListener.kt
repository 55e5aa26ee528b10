/*
 * HintDialog button listener whose left and right clicks both do nothing.
 */
package com.velmebex.express.bigbar

import com.velmebex.widget.dialog.HintDialog

class NoOpDialogClickListener internal constructor() : HintDialog.ButtonClickListener {
    override fun leftClick() {}

    override fun rightClick() {}
}
