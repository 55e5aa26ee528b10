/*
 * Carries the ResponseData<*> type that AttendanceHttpCallCallback3 uses to parse error bodies.
 */
package com.velmebex.express.core

import com.velmebex.core.net.ResponseData
import com.google.gson.reflect.TypeToken

class AttendanceHttpCallType3 : TypeToken<ResponseData<*>>(){
}
