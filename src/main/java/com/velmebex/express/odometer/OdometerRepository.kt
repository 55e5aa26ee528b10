/*
 * Forwards mileage lookups by date and mileage submissions to the injected OdometerDataSource and
 * returns its AttResult-wrapped responses unchanged; both calls suspend, so callers need a
 * coroutine.
 */
package com.velmebex.express.odometer

import com.velmebex.core.net.ResponseData
import com.velmebex.express.core.data.AttResult
import com.velmebex.express.odometer.data.MileData
import com.velmebex.express.odometer.data.OdometerBody
import javax.inject.Inject

class OdometerRepository @Inject constructor(private val dataSource: OdometerDataSource) {

    suspend fun getMileInfo(date: String): AttResult<ResponseData<MileData>> = dataSource.getMileInfo(date)

    suspend fun submitMileage(body: OdometerBody): AttResult<ResponseData<Any>> =
        dataSource.submitMileage(body)

}
