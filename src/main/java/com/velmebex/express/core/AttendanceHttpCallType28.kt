/*
 * Carries the untyped Any? target that Gson uses to parse error bodies.
 */
package com.velmebex.express.core

import com.google.gson.reflect.TypeToken

class AttendanceHttpCallType28 : TypeToken<Any?>(){
}
