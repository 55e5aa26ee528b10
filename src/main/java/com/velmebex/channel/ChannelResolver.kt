/*
 * Reads the build channel from the "CHANNEL" meta-data entry in this app's own manifest.
 */
package com.velmebex.channel

import android.content.Context
import android.content.pm.PackageManager

object ChannelResolver {
    private var channelMetaKey: String = "CHANNEL"

    // get channel from apk meta
    fun resolveChannel(context: Context): String? {
        try {
            val applicationInfo = context.packageManager.getApplicationInfo(context.packageName,
                PackageManager.GET_META_DATA)
            // Bundle.getString yields null when the key is absent.
            return applicationInfo.metaData.getString(channelMetaKey)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        // Reached only after a failed package lookup, so callers get an empty string rather than
        // null.
        return ""
    }
}
