/*
 * Gson TypeToken for ResponseData<*>, used by AttendanceCallback10 to decode error bodies.
 */
package com.velmebex.express.core

import com.velmebex.core.net.ResponseData
import com.google.gson.reflect.TypeToken

class AttendanceResponseType10 : TypeToken<ResponseData<*>>()
