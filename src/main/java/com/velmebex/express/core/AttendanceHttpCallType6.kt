/*
 * Carries the ResponseData<*> type that AttendanceHttpCallCallback6 uses to parse error bodies.
 */
package com.velmebex.express.core

import com.velmebex.core.net.ResponseData
import com.google.gson.reflect.TypeToken

class AttendanceHttpCallType6 : TypeToken<ResponseData<*>>(){
}
