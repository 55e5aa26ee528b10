/*
 * Holds new_num as a single integer data class field.
 */
package com.velmebex.express.news.data

data class NewsNumber(val new_num: Int)
