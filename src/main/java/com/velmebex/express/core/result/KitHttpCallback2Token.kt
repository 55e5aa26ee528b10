/*
 * Subclassing TypeToken preserves the ResponseData<*> generic type for Gson.
 */
package com.velmebex.express.core.result

import com.velmebex.core.net.ResponseData
import com.google.gson.reflect.TypeToken

class KitHttpCallback2Token : TypeToken<ResponseData<*>>() {}
