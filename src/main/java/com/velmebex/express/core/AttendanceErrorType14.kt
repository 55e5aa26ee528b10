/*
 * Gson TypeToken for Any?, used by AttendanceCallback14 for untyped error decoding.
 */
package com.velmebex.express.core

import com.google.gson.reflect.TypeToken

class AttendanceErrorType14 : TypeToken<Any?>()
