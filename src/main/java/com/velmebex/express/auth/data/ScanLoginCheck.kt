/*
 * Typed payload of the qrscan response: a state code and an equipment type.
 */
package com.velmebex.express.auth.data

data class ScanLoginCheck(
    val state: Int,
    val qr_equipment_type: Int
)
