/*
 * Captures ResponseData<Any> as a runtime type for Gson parsing.
 */
package com.velmebex.express.core

import com.velmebex.core.net.ResponseData
import com.google.gson.reflect.TypeToken

class AttFailType1: TypeToken<ResponseData<Any>>(){}
