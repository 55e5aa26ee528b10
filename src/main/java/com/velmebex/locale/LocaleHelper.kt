/*
 * Keeps the app's chosen locale in app preferences under "app_locale", used only when the
 * localeByApp config flag, the default for both methods, is on. setLocal saves locale.toString(),
 * which joins language and country with "_", and getLocal splits that string back into a Locale.
 * getLocal falls back to Thai for any language other than Thai, Chinese or English.
 */
package com.velmebex.locale

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.LocaleList
import com.velmebex.core.app.AppContext
import com.velmebex.core.util.prefs.PrefsUtils
import java.util.Locale

object LocaleHelper {

    fun getLocal(useAppStorage: Boolean = AppContext.appConfig().localeByApp): Locale {
        if (!useAppStorage) return Locale.getDefault()
        val localeStr = PrefsUtils.getCustomAppProfile("app_locale")
        val local = if (localeStr.isNullOrEmpty()) {
            Locale.getDefault()
        } else {
            val localeArray = localeStr.split("_")
            // For "en" the country is "", giving Locale("en", ""); for "zh_CN" it gives
            // Locale("zh", "CN").
            val country = localeArray.takeIf { it.size > 1 }?.get(1) ?: ""
            Locale(localeArray[0], country)
        }
        // Only Thai, Chinese and English are supported; fall back to Thai
        if (local.language != "th"
                && local.language != "zh"
                && local.language != "en") {
            return Locale("th", "TH")
        }
        return local
    }

    fun setLocal(context: Context?, locale: Locale, useAppStorage: Boolean =
            AppContext.appConfig().localeByApp): Context? {
        if (context == null) return context
        if (!useAppStorage) return context

        Locale.setDefault(locale)
        if (useAppStorage)
            PrefsUtils.addCustomAppProfile("app_locale", locale.toString())

        val config = Configuration(context.resources.configuration)
        // From Android N the locale goes into a new configuration context that the caller must
        // use; older versions update the given context's resources in place and return that same
        // context.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            config.setLocales(LocaleList(locale))
            context.createConfigurationContext(config)
        } else {
            config.setLocale(locale)
            context.resources.updateConfiguration(config, context.resources.displayMetrics)
            context
        }
    }
}
