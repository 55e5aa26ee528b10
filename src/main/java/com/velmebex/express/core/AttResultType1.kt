/*
 * Gson type token for ResponseData<out Any>, used by AttResultCallback1.
 */
package com.velmebex.express.core

import com.velmebex.core.net.ResponseData
import com.google.gson.reflect.TypeToken

class AttResultType1: TypeToken<ResponseData<out Any>>(){}
