/*
 * Wraps one object_key, with equality and copy generated from that field.
 */
package com.velmebex.express.task.data

data class AttachmentData(val object_key: String)
