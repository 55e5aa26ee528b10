/*
 * Gson TypeToken capturing Any?, so JSON decodes into generic collections and primitives.
 */
package com.velmebex.express.core

import com.google.gson.reflect.TypeToken

class AttendanceErrorType18 : TypeToken<Any?>()
