/*
 * Wraps a list of build update entries in a single object.
 */
package com.velmebex.express.update

data class UpdateList(
    val list: List<UpdateListData>
)
