/*
 * Gson TypeToken for ResponseData<*>, used by AttendanceCallback1 to decode error bodies.
 */
package com.velmebex.express.core

import com.velmebex.core.net.ResponseData
import com.google.gson.reflect.TypeToken

class AttendanceResponseType1 : TypeToken<ResponseData<*>>()
