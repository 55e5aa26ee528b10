/*
 * Serializable record with ids, a category, text and a Double creation time.
 */
package com.velmebex.express.task.data

import java.io.Serializable

data class MakerData(
    val id: Int,
    val delivery_id: Int,
    val marker_category: Int,
    val text: String,
    val created_at:Double
) : Serializable
