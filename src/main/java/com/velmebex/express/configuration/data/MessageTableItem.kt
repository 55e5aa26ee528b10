package com.velmebex.express.configuration.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

/**
 * 系统消息列表数据条目
 *
 * @param  read_state  已读状态
 * @param  msg_id  消息id
 * @param  push_time 推送时间
 * @param  top_state 置顶状态
 * @param  update_state 是否有更新
 *
 * */
@Entity(tableName = "tb_message")
data class MessageTableItem(
    var read_state: String,//是否已经阅读
    @PrimaryKey val msg_id: String,
    val title: String,
    val push_time: String,
    val top_state: Int,
    val category: String,
    val update_state: String
) : Serializable
