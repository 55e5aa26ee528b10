package com.velmebex.express.parcel.data

import java.io.Serializable

/**
 * 包裹路由记录数据类
 * 对应pack_routes数组元素
 */
data class PackRouteInfo(
    /** 记录ID */
    val id: Int,
    
    /** 操作网点ID */
    val store_id: String,
    
    /** 操作网点名称 */
    val store_name: String,
    
    /** 操作类型代码 */
    val route_action: String,
    
    /** 操作时间戳 */
    val routed_at: Double,
    
    /** 备注信息 */
    val remark: String,
    
    /** 额外信息 */
    val extra_value_text: String,
    
    /** 操作类型文本描述 */
    val route_action_text: String,
    
    /** 拆包次数 */
    val unseal_count: Int
) : Serializable
