/*
 * Subclass captures ResponseData<*> as a runtime type for Gson parsing.
 */
package com.velmebex.express.core.result

import com.velmebex.core.net.ResponseData
import com.google.gson.reflect.TypeToken

class KitHttpCallback3Token : TypeToken<ResponseData<*>>() {}
