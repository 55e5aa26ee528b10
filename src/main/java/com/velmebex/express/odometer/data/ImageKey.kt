/*
 * Wraps one non-null object key as an immutable value.
 */
package com.velmebex.express.odometer.data

data class ImageKey(val object_key: String)
