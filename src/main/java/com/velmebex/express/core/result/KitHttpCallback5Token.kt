/*
 * Extending TypeToken keeps ResponseData<*> available to Gson at runtime.
 */
package com.velmebex.express.core.result

import com.velmebex.core.net.ResponseData
import com.google.gson.reflect.TypeToken

class KitHttpCallback5Token : TypeToken<ResponseData<*>>() {}
