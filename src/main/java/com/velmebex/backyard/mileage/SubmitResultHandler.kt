/*
 * Handles the submit result: registers dismissal of the loading dialog on response, then on
 * success marks the report committed and submits attendance.
 */
package com.velmebex.backyard.mileage

import com.velmebex.core.net.ResponseData
import com.velmebex.express.core.data.AttResult
import com.velmebex.express.core.onResponse
import com.velmebex.express.core.onSuccess

class SubmitResultHandler(val fragment : OdometerReportFragment) : (AttResult<ResponseData<*>>) -> Unit {
    override fun invoke(res: AttResult<ResponseData<*>>) {
        res.onResponse(DismissLoadingForSubmit(this))
            .onSuccess(OnSubmitSuccess(this))

    }

}
