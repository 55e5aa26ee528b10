/*
 * Captures ResponseData<out Any> in a TypeToken subclass, since erasure hides it from Gson.
 */
package com.velmebex.express.core.result

import com.velmebex.core.net.ResponseData
import com.google.gson.reflect.TypeToken

class ResponseBodyCallback12Type : TypeToken<ResponseData<out Any>>()
