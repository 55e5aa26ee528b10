/*
 * Fills an Anko alert for an over-weight server response and shows the response message.
 * Confirming retries the task's pickup with the exception code from the response data. The cancel
 * handler is empty.
 */
package com.velmebex.express.bigbar.courier

import android.content.DialogInterface
import com.velmebex.core.net.ResponseData
import com.velmebex.express.parcel.data.OverWeightData
import com.velmebex.express.update.R
import org.jetbrains.anko.AlertBuilder

class OverWeightAlert(private val request: BigCustPickupTask, private val exceptionInfo: ResponseData<OverWeightData?>) : (AlertBuilder<DialogInterface>) -> Unit {

    override fun invoke(alertBuilder: AlertBuilder<DialogInterface>) {

        alertBuilder.message = exceptionInfo.message
        alertBuilder.positiveButton(this@OverWeightAlert.request.fragment.getString(R.string.confirm)) {

            val code = exceptionInfo.data?.exception_info?.code
            // The retry reuses the task's pno, weight data and scanner flag, and sends the
            // exception code as a one-item list.
            this@OverWeightAlert.request.fragment.pickup(this@OverWeightAlert.request.pno, this@OverWeightAlert.request.weightData, listOf(code!!), this@OverWeightAlert.request.isFromScanner)
        }

        alertBuilder.negativeButton(this@OverWeightAlert.request.fragment.getString(R.string.cancel)) {

        }
    }
}
