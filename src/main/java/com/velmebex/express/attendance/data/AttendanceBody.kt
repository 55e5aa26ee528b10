/*
 * Request body for one attendance check-in or check-out: category, state, date, click time and the
 * latitude/longitude where it happened.
 */
package com.velmebex.express.attendance.data

import com.velmebex.core.net.RequestData
import java.io.Serializable

/**
 * remark defaults to an empty string, while time_allow and click_url are nullable with no default,
 * so callers must pass them, even as null.
 */
data class AttendanceBody(
    val attendance_category: Int,//考勤类型
    val attendance_state: Int,//签入签出类型
    val attendance_date: String,//考勤日期
    val click_at: String,//签入签出时间
    val click_lat: Double,//签入签出位置纬度
    val click_lng: Double,//签入签出位置经度
    val remark: String = "",
    val time_allow: Boolean?,
    val click_url: String?
) : RequestData(), Serializable
