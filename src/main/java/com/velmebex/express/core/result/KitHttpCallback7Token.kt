/*
 * The TypeToken subclass keeps ResponseData<*> generic information for Gson deserialization.
 */
package com.velmebex.express.core.result

import com.velmebex.core.net.ResponseData
import com.google.gson.reflect.TypeToken

class KitHttpCallback7Token : TypeToken<ResponseData<*>>() {}
