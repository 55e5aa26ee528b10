/*
 * Pairs a message id with an exist flag held as text.
 */
package com.velmebex.message.data

data class MessageLast(
    val msg_id: String,
    val exist: String
)
