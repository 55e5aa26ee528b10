/*
 * Room entity for table tb_flash_call_log, one call record per row; id auto-generates on insert
 * when null. start_date defaults to stampToDate(start_time * 1000), so start_time is scaled by
 * 1000 before conversion.
 */
package com.velmebex.express.configuration.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.velmebex.express.task.data.stampToDate
import java.io.Serializable

/**
 * 通话记录存储
 */
@Entity(tableName = "tb_flash_call_log")
data class ContactItem(
    val number: String,
    val start_time: Long,
    val end_time: Long,
    val duration: Long,
    val diabolo_duration: Long,
    val type: Int,
    val staff_info_id: Long?,
    var position_category: Int? = null,
    var pno: String? = null, //关联的订单
    val start_date: String = stampToDate(start_time * 1000),
    @PrimaryKey(autoGenerate = true)
    var id: Int? = null,
    var ticket_id: Int? = null,
    var ticket_type: Int? = null,
    var hangup_type: Int? = null //挂断类型

) : Serializable {

    /**
     * Returns how much later this record starts than other, in start_time units; for example 1700
     * minus 1640 gives 60, and a negative result means this started earlier.
     */
    infix fun minus(other: ContactItem): Long {
        return this.start_time - other.start_time
    }

}
