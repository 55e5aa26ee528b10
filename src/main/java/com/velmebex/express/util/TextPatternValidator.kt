/*
 * Checks strings against fixed patterns: ASCII letters and digits only, or one letter followed by
 * a fixed count of digits. Each method matches the whole string, so empty input or extra
 * characters give false.
 */
package com.velmebex.express.util

import java.util.regex.Pattern

object TextPatternValidator {

/**
 * Same rule as isLetterDigit but through a compiled Pattern: "AB12" passes, while "" and "A-1"
 * fail.
 */
fun onlyNumberAndAlphabet(conent: String): Boolean {
    val pattern = "^[A-Za-z0-9]+\$"
    val pat = Pattern.compile(pattern)
    val mat = pat.matcher(conent)
    return mat.matches()
}

fun isLetterDigit(str: String): Boolean {
    val reg = "^[a-z0-9A-Z]+$"
    return str.matches(Regex(reg))
}

/**
 * Requires P or p followed by exactly nine digits, ten characters in all, e.g. "P123456789".
 */
fun isLetterCarNum_P(str: String): Boolean {
    val reg = "^[Pp][0-9]{9}\$"
    return str.matches(Regex(reg))
}

/**
 * Requires one of P, A or V in either case, then exactly eight digits, e.g. "a12345678".
 */
fun isLetterCarNum_PAV(str: String): Boolean {
    val reg = "^[PpAaVv][0-9]{8}\$"
    return str.matches(Regex(reg))
}
}
