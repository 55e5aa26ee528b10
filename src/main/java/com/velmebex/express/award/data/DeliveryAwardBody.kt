/*
 * Request body carrying a staff_id and a pno for a delivery award.
 */
package com.velmebex.express.award.data

data class DeliveryAwardBody(val staff_id: String, val pno: String)
