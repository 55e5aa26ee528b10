/*
 * Integer on and off values for switch-style flags.
 */
package com.velmebex.constants

class Flags {

    companion object {
        /**
         * 开启
         */
        const val FLAG_ON = 1

        /**
         * 关闭
         */
        const val FLAG_OFF = 0

    }
}
