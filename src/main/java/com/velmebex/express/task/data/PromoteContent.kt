/*
 * Named promotion with message plus cn, en, th variants, all non-null.
 */
package com.velmebex.express.task.data

data class PromoteContent(
    val content_name: String,
    val message: String,
    val message_cn: String,
    val message_en: String,
    val message_th: String
)
