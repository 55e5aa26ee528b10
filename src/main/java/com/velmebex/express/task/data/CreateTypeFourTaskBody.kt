/*
 * Carries a single ka_warehouse_id string as its only field.
 */
package com.velmebex.express.task.data

data class CreateTypeFourTaskBody(
    val ka_warehouse_id: String,
)
