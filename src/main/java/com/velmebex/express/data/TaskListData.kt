/*
 * Holds one task entry as a serializable Kotlin data class: its type, recipient, order id, status
 * flags, category codes with their display texts, timing values and phone numbers. Every property
 * type is a primitive, boxed number or String, so the whole object can go through Java
 * serialization.
 */
package com.velmebex.express.data

import java.io.Serializable

/**
 * Equality, hashCode and copy use every constructor property, including the var fields, so
 * changing countdown_enabled or latestCallTime on an instance kept in a hash set or map key breaks
 * later lookups. Nullable properties without defaults, such as timeout_at, must still be passed
 * explicitly.
 */
data class TaskListData(
    val taskType: Int,
    /*任务状态 1运送中2待取件3已取4已派5已签收 4揽件失败6已退货7弃件8缺件9多件10多件确定11重复任务12错误件 13半程妥投  14 超时需上传文档 15 派件阶段 取件未交接 16 揽件阶段 取件交接  17半程阶段 取件阶段 取件交接 */
    val address: String,
    val userName: String,
    val orderId: String,
    val isAbNormal: Boolean,
    val completeFlag: Int,
    val completeTime: Long,
    val distance: Int,
    val custom_remark: String,
    val makerId: Int?,
    val markText: String?,
    val changeTime: Long?,
    val customer_type_category: Int?,
    val customer_type_category_text: String?,
    val isCOD: Boolean,
    val isReturn: Boolean,
    val settlement_category: Int,
    val settlement_category_text: String,
    val channel_category: Int?,
    val channel_category_text: String?,
    val pickup_category:Int,
    /*流向 0 未标记,1快递员上门揽件,2运费闪付,3到付,4卡班yt,5落地配sh,6电子面单,7月结,45退货卡班,8退货到付,69自寄自退,71退货上门揽件*/
    val rejectReason: String? = null, //取件阶段 揽收失败时拒收原因
    val start_enabled: Boolean = false,
    val delivery_category: Int = 0, //重派运单标识 0不是重派只是普通配送，1是重派
    val speed_enabled: Boolean,     //1 时效件 0 非时效件
    val priority_delivery_enabled: Boolean = false,              //true 优先，flase 非优先
    var countdown_enabled: Boolean = false,
    val communication_timeout_at: Long?,
    val timeout_at: Long?,
    val current_at: Double,
    val parcel_number: Int = 0,
    val ticketId: Int,
    var latestCallTime: Long? = null,
    var deliveryReorderIndex: Int? = null,
    var display_express_fee: Boolean? = null,
    var lazada_enabled: Boolean = false,
    var pre_call_alert_icon: Boolean = false,
    var pre_call_window_prompt: Boolean = false,
    var src_phone: String? = null,
    /*发件人电话*/
    var dst_phone: String? = null,
) : Serializable
