/*
 * A message list row mapping snake_case fields onto MessageListBaseData; read_state alone is var,
 * and readState rereads it each access.
 */
package com.velmebex.message.data

data class MessageListData(
    var read_state: String,
    val msg_id: String,
    val title: String,
    val push_time: String,
    val top_state: Int,
    val category: String,
    val update_state: String
) : MessageListBaseData {
    override val messageCategory: String
        get() = category

    override val readState: String
        get() = read_state

    override val msgTitle: String
        get() = title

    override val pushTime: String
        get() = push_time

    override val msgId: String
        get() = msg_id

    /**
     * Only a top_state of 1 makes the row top; any other value gives false.
     */
    override val isTop: Boolean
        get() = top_state == 1

    override val updateState: String
        get() = update_state
}
