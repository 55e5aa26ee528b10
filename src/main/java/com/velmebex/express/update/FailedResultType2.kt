/*
 * Gson type token for Any; parsing with it gives untyped JSON values.
 */
package com.velmebex.express.update

import com.google.gson.reflect.TypeToken

class FailedResultType2 : TypeToken<Any>()
