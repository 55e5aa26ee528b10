/*
 * Handles the photo submission result by running OnPhotoSubmitSuccess on success; no response or
 * error callbacks are registered here.
 */
package com.velmebex.backyard.mileage

import com.velmebex.core.net.ResponseData
import com.velmebex.express.core.data.AttResult
import com.velmebex.express.core.onSuccess

class SubmitPhotoResultHandler(val fragment: OdometerReportFragment) : (AttResult<ResponseData<*>>) -> Unit {
    override fun invoke(res: AttResult<ResponseData<*>>) {
        res.onSuccess(OnPhotoSubmitSuccess(this))
    }
}
