/*
 * User profile with id, name, avatar URL and pickup and delivery ticket counts.
 */
package com.velmebex.express.login.data

data class ProFileData(
    val id: Int,
    val name: String,
    val avatar_url: String,
    val pickup_ticket_count: Int,
    val delivery_ticket_count: Int
)
