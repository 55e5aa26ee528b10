/*
 * Gson type token for Any, used by AwaitCallbackThree for error bodies.
 */
package com.velmebex.core.netx.call

import com.google.gson.reflect.TypeToken

class ErrorBodyTypeTokenThree : TypeToken<Any>()
