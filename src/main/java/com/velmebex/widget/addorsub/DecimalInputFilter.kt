/*
 * Rejects a typed edit by returning an empty string and accepts it by returning null. Input is
 * limited to 7 integer digits and maxDecimals digits after the first '.' or ','. Only one
 * separator is accepted.
 */
package com.velmebex.widget.addorsub

import android.text.InputFilter
import android.text.Spanned

/**
 * 自定义InputFilter类，用于限制数字输入
 */
class DecimalInputFilter(private val maxDecimals: Int) : InputFilter {
    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        // 获取目标字符串
        val destString = dest.toString()

        // 获取整数部分的最大位数，这里设置为7位
        val maxIntegerDigits = 7

        // 查找小数点（或逗号）的位置
        val dotIndex = destString.indexOfFirst { it == '.' || it == ',' }
        if (dotIndex >= 0) {
            // 当输入的字符是小数点时，不接受
            if (source == "." || source == ",") {
                return ""
            }

            // 允许在小数点之前插入字符
            if (dend >= 0 && dotIndex >= dend) {
                // 如果当前整数部分已经达到最大位数，且不是在小数点后插入，则不允许
                return if (dotIndex >= maxIntegerDigits) {
                    ""
                } else {
                    null
                }
            }

            // 如果当前小数部分已经达到最大位数，且不是在小数点前添加，则不允许
            if (destString.length - dotIndex > maxDecimals) {
                return ""
            }
        }
        // Without a separator, 7 digits already present block anything except ".".
        if (source != "." && dotIndex < 0 && dest.length >= maxIntegerDigits) {
            return ""
        }

        // 如果输入没有受到限制，则返回null，表示接受输入
        return null
    }
}
