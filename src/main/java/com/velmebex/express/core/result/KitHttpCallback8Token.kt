/*
 * Subclassing TypeToken records ResponseData<*> as a runtime type for Gson.
 */
package com.velmebex.express.core.result

import com.velmebex.core.net.ResponseData
import com.google.gson.reflect.TypeToken

class KitHttpCallback8Token : TypeToken<ResponseData<*>>() {}
