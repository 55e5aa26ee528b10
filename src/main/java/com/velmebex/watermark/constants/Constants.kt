/*
 * Exposes one compile-time constant, VALUE, equal to one.
 */
package com.velmebex.watermark.constants

class Constants {
    companion object {
        const val VALUE = 1
    }
}
