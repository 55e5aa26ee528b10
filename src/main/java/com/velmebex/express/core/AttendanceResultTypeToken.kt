package com.velmebex.express.core

import com.google.gson.reflect.TypeToken

/**
 * Subclassed so Gson keeps the full generic type of FlashResponse<List<AttendanceResult>> at
 * runtime.
 */
class AttendanceResultTypeToken : TypeToken<FlashResponse<List<AttendanceResult>>>()
