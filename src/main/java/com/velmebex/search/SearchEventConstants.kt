/*
 * Holds the string key for the search click event.
 */
package com.velmebex.search

object SearchEventConstants {

    const val searchClick = "search_click"
}
