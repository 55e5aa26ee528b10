package com.velmebex.express.core

import com.google.gson.reflect.TypeToken

/**
 * Same as AttendanceResultTypeToken, but for a single result that may be null.
 */
class AttendanceResultTypeToken2 : TypeToken<FlashResponse<AttendanceResult?>>()
