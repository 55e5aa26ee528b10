/*
 * The key under which the weighing category is passed, and the category values that choose between
 * the semi-automatic and fully automatic ways of computing weight.
 */
package com.velmebex.constants

class WeighingConstants {

    /**
     * CATEGORY_ALT_1 and CATEGORY_ALT_2 share the values 1 and 2 with CATEGORY_1 and CATEGORY_2,
     * so a value alone cannot tell the newer set from the older one.
     */
    companion object {
        /**
         * 称重分类，半自动称重、全自动称重不同的计算方式
         */
        const val WEIGHING_CATEGORY_KEY = "weighingCategory"

        /**
         * 半自动按重复收形式
         */
        const val CATEGORY_0 = 0

        /**
         * 全自动检测仪、季节性网点按收入收入件表单
         */
        const val CATEGORY_1 = 1


        /**
         * 半自动检测仪、可以直接收入件表单
         */
        const val CATEGORY_2 = 2

        /**
         * 半自动检测仪、可以直接收入件表单，单独用作判断重量收费等类型
         */
        const val CATEGORY_6 = 6

        /**
         * 半自动检测仪、可以直接收入件表单(新)
         */
        const val CATEGORY_ALT_1 = 1

        /**
         * 全自动检测仪、季节性网点按收入收入件表单(新)
         */
        const val CATEGORY_ALT_2 = 2

    }
}
