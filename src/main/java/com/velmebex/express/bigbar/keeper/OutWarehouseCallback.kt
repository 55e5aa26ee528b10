package com.velmebex.express.bigbar.keeper

import com.velmebex.express.input.data.InputData

/**
 * 出库打印后重新出库所需的信息: the shipment screen and the scan that was interrupted by the
 * reprint (OutWarehousePrintCallback runs outWarehouse again with these after printing).
 */
internal class OutWarehouseCallback(
    val fragment: NewOutScanFragment,
    val orderId: String,
    val isFromScanner: Boolean,
    val inputData: InputData?
)
