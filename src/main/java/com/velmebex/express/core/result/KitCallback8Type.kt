/*
 * Keeps ResponseData<Any> as a full Gson type despite generic erasure.
 */
package com.velmebex.express.core.result

import com.velmebex.core.net.ResponseData
import com.google.gson.reflect.TypeToken

class KitCallback8Type : TypeToken<ResponseData<Any>>() {

}
