package com.velmebex.express.parcel.data

/**
 *  到件入仓 扫描
 */
data class ArrivalWarehouseScanDtos(
     // 运单列表
    val arrival_warehouse_scan_dtos: List<ArrivalWarehouseData>,
    // 扫描时间
    var scanning_at: Double,
)
