/*
 * Common read-only view of a message list row; isTop defaults to false.
 */
package com.velmebex.message.data

interface MessageListBaseData {
    val readState: String
    val msgTitle: String
    val pushTime: String
    val msgId: String
    val isTop: Boolean
        get() = false
    val messageCategory: String
    val updateState: String
}
