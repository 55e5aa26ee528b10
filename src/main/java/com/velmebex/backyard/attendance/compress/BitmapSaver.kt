/*
 * Saves by creating any missing parent folders, then compressing at quality 100 into a buffered
 * file stream that use closes after flushing.
 */
package com.velmebex.backyard.attendance.compress

import android.graphics.Bitmap
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Writes a bitmap to a file; true when the file was written.
 */
object BitmapSaver {
    fun save(bitmap: Bitmap, path: String, format: Bitmap.CompressFormat): Boolean {
        val file = File(path)
        file.parentFile?.mkdirs()
        return try {
            BufferedOutputStream(FileOutputStream(file)).use { out ->
                bitmap.compress(format, 100, out).also { out.flush() }
            }
        } catch (e: IOException) {
            // An IOException from opening, writing or closing the file gives false instead of
            // propagating.
            false
        }
    }
}
