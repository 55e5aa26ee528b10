/*
 * Preserves the ResponseData<Any> type argument so Gson can use it.
 */
package com.velmebex.express.core.result

import com.velmebex.core.net.ResponseData
import com.google.gson.reflect.TypeToken

class KitCallbackInlined1Type : TypeToken<ResponseData<Any>>() {

}
