/*
 * Gson TypeToken for Any?, used by AttendanceCallback15 for untyped error decoding.
 */
package com.velmebex.express.core

import com.google.gson.reflect.TypeToken

class AttendanceErrorType15 : TypeToken<Any?>()
