/*
 * Routes the mileage-info result by registering three callbacks: dismiss the loading dialog on
 * response, load the data into the fragment on success, and finish the activity on error.
 */
package com.velmebex.backyard.mileage

import com.velmebex.core.net.ResponseData
import com.velmebex.express.core.data.AttResult
import com.velmebex.express.core.onError
import com.velmebex.express.core.onResponse
import com.velmebex.express.core.onSuccess
import com.velmebex.express.odometer.data.MileData

class MileInfoResultHandler(val fragment: OdometerReportFragment) : (AttResult<ResponseData<MileData>>) -> Unit {
    override fun invoke(res: AttResult<ResponseData<MileData>>) {
        res.onResponse(DismissLoadingForMileInfo(this))
            .onSuccess(LoadMileDataOnSuccess(this))
            .onError { FinishOnError(this).invoke(it) }
    }
}
