/*
 * Bundle keys that the scheme dispatch code reads and writes.
 */
package com.velmebex.express.scheme

object SchemeKeys {
    val KEY_VALUE = "v"
    val KEY_TYPE = "type"
    val KEY_BIZPARAM = "bizparam"
    val KEY_PAGEPATH = "singer_path"
    val KEY_PARAMS = "params"
}
