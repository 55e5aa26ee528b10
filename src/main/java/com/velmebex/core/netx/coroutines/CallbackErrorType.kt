/*
 * Gson type token for Any, letting error bodies parse without a model class.
 */
package com.velmebex.core.netx.coroutines

import com.google.gson.reflect.TypeToken

class CallbackErrorType : TypeToken<Any>()
