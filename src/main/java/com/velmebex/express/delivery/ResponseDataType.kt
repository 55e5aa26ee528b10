/*
 * Captures the generic type ResponseData of a nullable Int for Gson.
 */
package com.velmebex.express.delivery

import com.velmebex.core.net.ResponseData
import com.google.gson.reflect.TypeToken

class ResponseDataType: TypeToken<ResponseData<out Int?>>()
