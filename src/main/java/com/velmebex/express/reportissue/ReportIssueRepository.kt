/*
 * Thin pass-through over the data source: each call forwards unchanged and returns either success
 * response data or error response data.
 */
package com.velmebex.express.reportissue

import com.velmebex.core.net.BaseResponse
import com.velmebex.core.net.ResponseData
import com.velmebex.core.netx.Result

class ReportIssueRepository(private val dataSource: ReportIssueDataSource) {

    suspend fun getOrderType(): Result<ResponseData<List<ReportOrderType>>, ResponseData<Any>> = dataSource.getOrderType()

    suspend fun saveOrder(body: UploadWorkOrderBody): Result<ResponseData<BaseResponse>, ResponseData<Any>> = dataSource.saveOrder(body)

}
