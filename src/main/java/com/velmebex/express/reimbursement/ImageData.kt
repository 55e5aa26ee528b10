package com.velmebex.express.reimbursement

/**
 * One stored image: its id, three URL variants and a numeric creation time.
 */
data class ImageData(
    val id: String,
    val object_url: String,
    val object_url_th: String,
    val object_url_x3: String,
    val created_at: Double,
)
