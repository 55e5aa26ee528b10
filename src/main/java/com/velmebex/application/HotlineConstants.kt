/*
 * Holds the hotline dial string as a compile-time constant.
 */
package com.velmebex.application

/**
 * 热线呼打号码
 */
object HotlineConstants {

    const val HOTLINE_NUMBER = "Tel:0000"
}
