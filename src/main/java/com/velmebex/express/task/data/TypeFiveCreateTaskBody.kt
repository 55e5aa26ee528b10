/*
 * Request body holding one warehouse id for creating a type-five task.
 */
package com.velmebex.express.task.data

data class TypeFiveCreateTaskBody (
    val ka_warehouse_id: String
)
