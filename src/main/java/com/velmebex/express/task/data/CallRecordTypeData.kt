package com.velmebex.express.task.data

/**
 * Same call fields as CallRecordData minus staff_info_id and position_category; equality compares
 * every field.
 */
data class CallRecordTypeData (
    val call_type : Int,// 拨打类型
    val phone : String,// 电话号码
    val diabolo_duration : Long,//整个通话的时长
    val call_duration : Long,// 通话时长
    val start_time : Long,// 开始通话时间
    val calling_channel : Int,// 拨号通道
    val hangup_type : Int?,// 挂断标记
)
