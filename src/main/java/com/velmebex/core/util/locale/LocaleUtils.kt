package com.velmebex.core.util.locale

import java.util.Locale

/**
 * Locale helpers for request headers: the Accept-Language header and the language field of the
 * User-Agent carry a BCP 47 language tag (e.g. "th-TH", "en", "zh-CN").
 */
object LocaleUtils {

    @JvmStatic
    fun localeToBcp47Language(locale: Locale): String = locale.toLanguageTag()
}
