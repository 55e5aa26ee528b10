/*
 * TypeToken subclass that keeps ResponseData<*> as a generic type for Gson.
 */
package com.velmebex.express.core.result

import com.velmebex.core.net.ResponseData
import com.google.gson.reflect.TypeToken

class KitHttpCallback4Token : TypeToken<ResponseData<*>>() {}
