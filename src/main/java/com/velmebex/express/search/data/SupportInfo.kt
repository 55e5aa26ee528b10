/*
 * Holds a contact name, phone and extension as one immutable value.
 */
package com.velmebex.express.search.data

data class SupportInfo(
    val name: String,
    val phone: String,
    val ext_number: String
)
