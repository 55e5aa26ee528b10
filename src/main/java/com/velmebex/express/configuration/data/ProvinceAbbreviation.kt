/*
 * Plain value pair mapping a province code to its abbreviation.
 */
package com.velmebex.express.configuration.data

data class ProvinceAbbreviation(
    val code: String,
    val abbreviation: String
)
