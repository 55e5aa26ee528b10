/*
 * Request body that pairs a check-in/check-out image URL with a source image URL for one
 * attendance category and an optional date.
 */
package com.velmebex.express.attendance.data

import com.velmebex.core.net.RequestData

data class ImageVerifyBody(
    val click_url: String,//签入签出图片
    val source_url: String,
    val attendance_category: Int,//考勤类型
    val attendance_date: String?,//考勤日期
) : RequestData()
