/*
 * Task state values: 0 pending, 1 in progress, 2 done.
 */
package com.velmebex.constants

class StateConstants {

    companion object {

        /**
         * 待完成
         */
        const val STATE_0 = 0

        /**
         * 进行中
         */
        const val STATE_1 = 1

        /**
         * 已完成
         */
        const val STATE_2 = 2

    }
}
