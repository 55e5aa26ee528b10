/*
 * Subclassing TypeToken lets Gson see ResponseData<Any> at runtime.
 */
package com.velmebex.express.core.result

import com.velmebex.core.net.ResponseData
import com.google.gson.reflect.TypeToken

class KitCallback9Type : TypeToken<ResponseData<Any>>() {

}
