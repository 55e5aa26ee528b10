/*
 * Captures the plain Any type for Gson when parsing error bodies into untyped values.
 */
package com.velmebex.express.core

import com.google.gson.reflect.TypeToken

class AttendanceHttpCallback25TypeToken : TypeToken<Any>()
