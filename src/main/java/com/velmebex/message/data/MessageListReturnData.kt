/*
 * One page of message list rows plus the last page number.
 */
package com.velmebex.message.data

data class MessageListReturnData(
    val data: ArrayList<MessageListData>, val last_page: Int
)
