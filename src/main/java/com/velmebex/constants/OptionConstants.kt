/*
 * Three option values, numbered 1 to 3.
 */
package com.velmebex.constants

class OptionConstants {

    companion object {

        const val OPTION_1 = 1

        const val OPTION_2 = 2

        const val OPTION_3 = 3
    }
}
