/*
 * Holds the exist field as a string, not a boolean.
 */
package com.velmebex.express.news.data

data class HaveCar (val exist: String)
