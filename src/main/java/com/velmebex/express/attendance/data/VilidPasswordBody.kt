/*
 * Holds one password string; the class performs no checks itself.
 */
package com.velmebex.express.attendance.data

data class VilidPasswordBody(
    val password: String
)
