/*
 * Wraps the inbound attendance image list, which may be null.
 */
package com.velmebex.express.driveout

data class AttendanceImageBody (
    val in_bound_attendance_images: List<ImageData>?
)
