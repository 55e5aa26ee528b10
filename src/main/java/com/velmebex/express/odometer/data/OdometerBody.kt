/*
 * Request body for a mileage record, passed to submitMileage as @Body.
 */
package com.velmebex.express.odometer.data

data class OdometerBody(
    val mileage_date: String,
    val kilometres: Long,
    val mileage_record_type: Int,
    val mileage_images: List<ImageKey>,
    val change_car: Int
)
