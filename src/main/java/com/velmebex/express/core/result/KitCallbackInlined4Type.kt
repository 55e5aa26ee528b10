/*
 * Gives Gson the full ResponseData<Any> type despite runtime erasure.
 */
package com.velmebex.express.core.result

import com.velmebex.core.net.ResponseData
import com.google.gson.reflect.TypeToken

class KitCallbackInlined4Type : TypeToken<ResponseData<Any>>() {

}
