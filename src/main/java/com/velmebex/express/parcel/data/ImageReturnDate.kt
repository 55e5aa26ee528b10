/*
 * Holds one image record with a key, three URL variants and a numeric creation time, serializable
 * through java.io.Serializable.
 */
package com.velmebex.express.parcel.data

data class ImageReturnDate(
    val id: String,
    val name: String?,
    val object_key: String,
    val object_url: String,
    val object_url_th: String,
    val object_url_x3: String,
    val image_name: String?,
    val image_key: String,
    val created_at: Double,
) : java.io.Serializable
