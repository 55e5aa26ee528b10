package com.velmebex.express.claimparcel

/**
 * 单号列表
 */
data class HeadLess(
    val hno: String,                  //无主包裹单号
    val pno: String,                  //单号
    val current_pno: String,
    val state: Int,                   //状态
    val state_text: String,           //状态-文本
    val parcel_discover_date: String, //包裹发现时间
    val created_at: Double)           //创建时间 时间戳
