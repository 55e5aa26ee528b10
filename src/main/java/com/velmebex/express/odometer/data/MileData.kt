/*
 * Carries start and end times, images and kilometre readings for a mileage date, plus mileage and
 * car-change limits; only start_kilometres is nullable, and kilometre values are kept as strings.
 */
package com.velmebex.express.odometer.data

data class MileData(
    val end_at: String,
    val end_img: String,
    val end_kilometres: String,
    val mileage_date: String,
    val start_img: String,
    val start_kilometres: String?,
    val started_at: String,

    // 限制里程
    val limited_mileage: String,

    // 换车次数
    val change_car_count: Int,
    // 换车次数限制
    val limited_change_car_cnt: Int
)
