/*
 * Carries the generic ResponseData<Any> type through erasure for Gson.
 */
package com.velmebex.express.core.result

import com.velmebex.core.net.ResponseData
import com.google.gson.reflect.TypeToken

class KitCallbackInlined3Type : TypeToken<ResponseData<Any>>() {

}
