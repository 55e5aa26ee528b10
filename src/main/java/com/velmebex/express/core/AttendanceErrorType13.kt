/*
 * Gson TypeToken for Any?, used by AttendanceCallback13 for untyped error decoding.
 */
package com.velmebex.express.core

import com.google.gson.reflect.TypeToken

class AttendanceErrorType13 : TypeToken<Any?>()
