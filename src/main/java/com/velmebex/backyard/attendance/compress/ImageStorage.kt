package com.velmebex.backyard.attendance.compress

import com.velmebex.core.app.AppContext
import java.io.File

/**
 * Where the attendance screens keep the photos they take: a folder in the app's cache, with a
 * trailing separator so callers append the file name.
 */
object ImageStorage {
    val path: String
        get() {
            val dir = File(AppContext.applicationContext().cacheDir, "attendance")
            if (!dir.exists()) dir.mkdirs()
            return dir.absolutePath + File.separator
        }
}
