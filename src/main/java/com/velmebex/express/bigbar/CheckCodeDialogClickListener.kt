/*
 * Routes both HintDialog buttons to T3 task creation for the given order, using the validation
 * response's data; the right button also passes 3, and the left uses createT3Task's default.
 */
package com.velmebex.express.bigbar

import com.velmebex.core.net.ResponseData
import com.velmebex.express.parcel.data.ValidateResData
import com.velmebex.widget.dialog.HintDialog

class CheckCodeDialogClickListener internal constructor(private val response: ResponseData<ValidateResData>, private val fragment: BaseQuickFragment, private val orderId: String) : HintDialog.ButtonClickListener {
    override fun leftClick() {
        fragment.createT3Task(response.data, orderId)
    }

    override fun rightClick() {
        fragment.createT3Task(response.data, orderId, 3)
    }
}
