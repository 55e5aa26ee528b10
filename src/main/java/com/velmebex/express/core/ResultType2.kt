/*
 * Gson type token for Any, which ResultCallback2 uses to decode error bodies.
 */
package com.velmebex.express.core

import com.google.gson.reflect.TypeToken

class ResultType2: TypeToken<Any>(){}
