/*
 * This subclass exists so Gson receives ResponseData<*> with its generic type intact.
 */
package com.velmebex.express.core.result

import com.velmebex.core.net.ResponseData
import com.google.gson.reflect.TypeToken

class KitHttpCallback6Token : TypeToken<ResponseData<*>>() {}
