/*
 * Print options holder; its single flag is false unless passed explicitly.
 */
package com.velmebex.express.task.data

data class PrintParamsData (
    /**
     * 是否显示第三方揽件员信息
     */
    val isShowThird:Boolean = false
    )
