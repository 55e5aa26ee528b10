/*
 * Pins a launcher shortcut that opens the app's launch activity with ACTION_MAIN, where the
 * launcher allows pinning.
 */
package com.velmebex.express.util

import android.content.Context
import android.content.Intent
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import java.io.File

/**
 * Creates the home-screen shortcut once; the marker file that the caller checks records that it was done.
 */
object ShortcutUtil {
    fun createShortCut(context: Context, iconRes: Int, nameRes: Int) {
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: Intent()
        if (ShortcutManagerCompat.isRequestPinShortcutSupported(context)) {
            val info = ShortcutInfoCompat.Builder(context, context.packageName)
                .setIcon(IconCompat.createWithResource(context, iconRes))
                .setShortLabel(context.getString(nameRes))
                .setIntent(launch.setAction(Intent.ACTION_MAIN))
                .build()
            ShortcutManagerCompat.requestPinShortcut(context, info, null)
        }
        // The marker is written even when pinning is unsupported. Its path joins filesDir and
        // "shortcut" with no separator, so the file sits beside filesDir, not inside it.
        File(context.filesDir.absolutePath + "shortcut").createNewFile()
    }
}
