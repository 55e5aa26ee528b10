/*
 * Describes one call record; equality and hashing use only phone and start_time, so records
 * sharing both count as duplicates in sets and maps.
 */
package com.velmebex.express.task.data

import com.velmebex.express.task.data.stampToDate

data class CallRecordData(
    val phone: String,// 电话号码
    val diabolo_duration: Long,//整个通话的时长
    val call_duration: Long,// 通话时长
    val start_time: Long,// 开始通话时间
    val staff_info_id: Long?, // 通话对象员工id
    val position_category: Int?,// 通话对象岗位
    val calling_channel: Int,// 拨号通道
    val call_type: Int = 0,// 拨打类型
    val hangup_type: Int?// 挂断标记
) {
    /**
     * Scales start_time by 1000 before formatting, and computes start_date once when the object is
     * built.
     */
    var start_date = stampToDate(start_time * 1000)

    override fun equals(other: Any?): Boolean {
        return if (other is CallRecordData)
            other.phone == phone && start_time == other.start_time
        else
            super.equals(other)
    }

    /**
     * Uses the same two fields as equals, so hash-based collections agree with it.
     */
    override fun hashCode(): Int {
        return 31 * phone.hashCode() + start_time.hashCode()
    }
}
