/*
 * Gson TypeToken for Any?, used by AttendanceCallback12 for untyped error decoding.
 */
package com.velmebex.express.core

import com.google.gson.reflect.TypeToken

class AttendanceErrorType12 : TypeToken<Any?>()
