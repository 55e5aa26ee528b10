/*
 * Carries a single flag saying whether a switch is enabled.
 */
package com.velmebex.express.configuration.data

data class RestrictData(
    val switchEnabled: Boolean
)
