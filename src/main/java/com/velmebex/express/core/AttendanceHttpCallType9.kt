/*
 * Carries the ResponseData<*> type so that Gson can parse JSON into ResponseData.
 */
package com.velmebex.express.core

import com.velmebex.core.net.ResponseData
import com.google.gson.reflect.TypeToken

class AttendanceHttpCallType9 : TypeToken<ResponseData<*>>(){
}
