/*
 * Anonymous-free TypeToken subclass that keeps ResponseData<*> visible to Gson at runtime.
 */
package com.velmebex.express.core.result

import com.velmebex.core.net.ResponseData
import com.google.gson.reflect.TypeToken

class KitHttpCallback20Token : TypeToken<ResponseData<*>>() {}
