/*
 * Gson type token capturing ResponseData<*>; UpdateHttpCallback3 parses error bodies with its
 * type.
 */
package com.velmebex.express.update

import com.velmebex.core.net.ResponseData
import com.google.gson.reflect.TypeToken

class UpdateHttpDataToken3 : TypeToken<ResponseData<*>>()
