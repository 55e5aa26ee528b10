/*
 * One size template: an id with height, length and width integers.
 */
package com.velmebex.express.configuration.data

data class Template(
    val height: Int,
    val length: Int,
    val template_id: Int,
    val width: Int
)
