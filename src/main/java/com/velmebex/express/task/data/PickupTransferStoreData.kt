/*
 * A store entry: required id and name, plus a nullable mobile.
 */
package com.velmebex.express.task.data

data class PickupTransferStoreData(
    val id: String,
    val name: String,
    val mobile: String?,
)
