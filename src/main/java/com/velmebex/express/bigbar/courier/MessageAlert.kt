/*
 * Fills an Anko alert with the server response's message and a single "yes" button. The label
 * comes from the task's fragment, and the button's handler is empty.
 */
package com.velmebex.express.bigbar.courier

import android.content.DialogInterface
import com.velmebex.core.net.ResponseData
import com.velmebex.express.courier.R
import org.jetbrains.anko.AlertBuilder

class MessageAlert( private val request: BigCustPickupTask,private val exceptionInfo: ResponseData<*>) : (AlertBuilder<DialogInterface>) -> Unit {


    override fun invoke(alertBuilder: AlertBuilder<DialogInterface>) {
        alertBuilder.message = exceptionInfo.message
        alertBuilder.positiveButton(request.fragment.getString(R.string.yes)) {
        }
    }
}
