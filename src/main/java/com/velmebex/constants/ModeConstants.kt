/*
 * Two mode values, numbered 1 and 2.
 */
package com.velmebex.constants

class ModeConstants {

    companion object {

        const val MODE_1 = 1

        const val MODE_2 = 2
    }
}
