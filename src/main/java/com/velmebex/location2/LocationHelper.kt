/*
 * Reports whether device location is turned on. From API 19 it reads the secure LOCATION_MODE
 * setting; older releases check the allowed-providers string instead.
 */
package com.velmebex.location2

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.text.TextUtils

object LocationHelper {
    fun isLocationEnabled(context: Context): Boolean {
        var locationMode = 0
        val locationProviders: String
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                locationMode =
                    Settings.Secure.getInt(context.contentResolver, Settings.Secure.LOCATION_MODE)
            } catch (e: Settings.SettingNotFoundException) {
                e.printStackTrace()
                // A missing setting is treated as location being off, so the exception never
                // reaches the caller.
                return false
            }
            locationMode != Settings.Secure.LOCATION_MODE_OFF
        } else {
            // Older devices: any allowed provider counts as enabled
            locationProviders = Settings.Secure.getString(
                context.contentResolver, Settings.Secure
                    .LOCATION_PROVIDERS_ALLOWED
            )
            // A null or empty provider list both count as disabled.
            !TextUtils.isEmpty(locationProviders)
        }
    }
}
