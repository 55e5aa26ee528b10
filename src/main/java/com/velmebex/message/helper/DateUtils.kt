/*
 * Formats a Unix time given in seconds as a local date-time string; Java callers reach it through
 * DateUtils.
 */
@file:JvmName("DateUtils")

package com.velmebex.message.helper

import android.text.TextUtils
import java.text.SimpleDateFormat
import java.util.Date

/*
 * 仅作转换时间戳数字
 */

/**
 * 转化时间戳为时间
 */
fun stampToDate(seconds: String?): String {
    // Null or empty input returns an empty string, while non-numeric text makes toLong throw.
    if (TextUtils.isEmpty(seconds)) return ""

    // seconds * 1000 是为了转换为毫秒级
    return SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(seconds!!.toLong() * 1000))
}
