/*
 * Gson type token for Any, so parsing yields untyped JSON values.
 */
package com.velmebex.express.update

import com.google.gson.reflect.TypeToken

class FailedResultType1 : TypeToken<Any>()
