/*
 * Wraps a single staff_id string in a data class.
 */
package com.velmebex.express.award.data

data class StaffIdBody(val staff_id: String)
