/*
 * Hooks into the print flow to retry the outbound operation once printing ends. The retry takes
 * its order id, scanner flag and input data from the outer callback. A null order id or parcel
 * name is passed to the parent as an empty string.
 */
package com.velmebex.express.bigbar.keeper

import com.velmebex.core.net.call.FlashErrorResponse
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.print.PrintChangeNotSkipImpl
import com.velmebex.express.task.data.ParcelData

/**
 * 出库打印回调类
 * 打印完成后重新执行出库
 */
internal class OutWarehousePrintCallback(
    private val outer: OutWarehouseCallback,
    private val response: FlashErrorResponse?,
    host: LoggingFragment,
    orderId: String?,
    parcelName: String?
) : PrintChangeNotSkipImpl(
    host,
    orderId ?: "",
    parcelName ?: ""
) {

    override suspend fun afterPrint(data: ParcelData, isFromScanner: Boolean) {
        // The parent's after-print handling runs first, so the retry starts only once it returns.
        super.afterPrint(data, isFromScanner)

        // 重新执行出库
        outer.fragment.outWarehouse(outer.orderId, isFromScanner = outer.isFromScanner, inputData = outer.inputData)

    }

}
