package com.velmebex.express.dial

/**
 * Only home_phone may be null; every other field is required.
 */
data class DialTaskData(
    val id:Int,
    //运单号
    val pno: String,
    //本地库存运单最近的一个
    val recent_pno: String,
    //显示运单号
    val display_pno: String,
    //任务类型
    val taskType: Int,
    //联系人
    val phone   : String,
    //归属平台电话号码
    val home_phone: String?
)
