/*
 * Holds unread and pending counts as strings; only un_myabout_all may be null.
 */
package com.velmebex.express.attendance

data class UnReadBody(
        val un_read_num: String,
        val un_audit_num: String,
        val backyard_unread_num: String,
        val un_myasset_num: String,
        val un_myabout_all: String?
)
