/*
 * Gson type token for Any; UpdateHttpCallback11 reads its type to parse error bodies.
 */
package com.velmebex.express.update

import com.google.gson.reflect.TypeToken

class UpdateHttpAnyToken11 : TypeToken<Any>()
