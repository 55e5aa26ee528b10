/*
 * Pairs a current_page integer with an is_last_page flag.
 */
package com.velmebex.express.news.data

data class PageInfo(
    val is_last_page : Boolean,
    val current_page : Int
)
