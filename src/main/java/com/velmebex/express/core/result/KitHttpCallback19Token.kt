/*
 * The subclass records ResponseData<*> as a runtime generic type for Gson.
 */
package com.velmebex.express.core.result

import com.velmebex.core.net.ResponseData
import com.google.gson.reflect.TypeToken

class KitHttpCallback19Token : TypeToken<ResponseData<*>>() {}
