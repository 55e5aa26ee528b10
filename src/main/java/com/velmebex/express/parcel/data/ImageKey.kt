/*
 * Wraps a single object_key string that names a stored image object.
 */
package com.velmebex.express.parcel.data

data class ImageKey(
    val object_key: String
)
