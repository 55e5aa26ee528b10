/*
 * Carries the ResponseData<*> type that AttendanceHttpCallCallback5 uses to parse error bodies.
 */
package com.velmebex.express.core

import com.velmebex.core.net.ResponseData
import com.google.gson.reflect.TypeToken

class AttendanceHttpCallType5 : TypeToken<ResponseData<*>>(){
}
