/*
 * Gson TypeToken for Any?, used by AttendanceCallback16 for untyped error decoding.
 */
package com.velmebex.express.core

import com.google.gson.reflect.TypeToken

class AttendanceErrorType16 : TypeToken<Any?>()
