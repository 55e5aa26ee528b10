/*
 * Passes the mileage data from a successful response to the fragment's loadData, together with the
 * view model's refresh flag.
 */
package com.velmebex.backyard.mileage

import com.velmebex.core.net.ResponseData
import com.velmebex.express.odometer.data.MileData

class LoadMileDataOnSuccess(val handler : MileInfoResultHandler): (ResponseData<MileData>) -> Unit {
    override fun invoke(mileRes: ResponseData<MileData>) {
        val data = mileRes.data
        // An unset refresh value counts as false.
        val isRefresh = handler.fragment.mViewModel.isRefreshResult().value ?: false
        handler.fragment.loadData(data, isRefresh)
    }

}
