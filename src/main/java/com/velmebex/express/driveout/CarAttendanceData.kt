package com.velmebex.express.driveout

/**
 * Description: 车辆考勤数据
 */
data class CarAttendanceData(
    val created_at: Double,
    val driver: String,
    val id: String,
    val plate_number: String,
    val proof_id: String,
    val attendance_enabled: Boolean = false
)
