/*
 * Captures ResponseData<out Any> so Gson can parse error bodies into that envelope type.
 */
package com.velmebex.express.core

import com.velmebex.core.net.ResponseData
import com.google.gson.reflect.TypeToken

class AttendanceHttpCallback21TypeToken : TypeToken<ResponseData<out Any>>()
