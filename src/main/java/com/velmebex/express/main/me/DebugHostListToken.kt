/*
 * Gson type token that parses a JSON array into a Set<String> of hosts.
 */
package com.velmebex.express.main.me

import com.google.gson.reflect.TypeToken

class DebugHostListToken : TypeToken<Set<String>>()
