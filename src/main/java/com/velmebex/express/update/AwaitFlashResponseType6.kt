/*
 * Declares a generic Gson TypeToken subclass with an empty body.
 */
package com.velmebex.express.update

import com.google.gson.reflect.TypeToken

class AwaitFlashResponseType6<T>() : TypeToken<T>() {
}
