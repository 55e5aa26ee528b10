/*
 * Gson TypeToken for Any?, used by AttendanceCallback11 for untyped error decoding.
 */
package com.velmebex.express.core

import com.google.gson.reflect.TypeToken

class AttendanceErrorType11 : TypeToken<Any?>()
