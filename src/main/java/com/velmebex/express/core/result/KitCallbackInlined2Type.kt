/*
 * Anonymous-style TypeToken subclass capturing ResponseData<Any> for Gson deserialization.
 */
package com.velmebex.express.core.result

import com.velmebex.core.net.ResponseData
import com.google.gson.reflect.TypeToken

class KitCallbackInlined2Type : TypeToken<ResponseData<Any>>() {

}
