/*
 * Links a client id to its list of size templates.
 */
package com.velmebex.express.configuration.data

data class SpecialSizeTemplate(
    val client_id: String,
    val template_list: List<Template>
)
