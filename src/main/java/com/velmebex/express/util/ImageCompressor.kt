/*
 * Downscales a bitmap and writes it as a quality-90 JPEG, either over the given file or into the
 * app's external cache under the same name. compressSize draws the source into a smaller canvas,
 * then compressToFile encodes it in memory before writing it to disk.
 */
package com.velmebex.express.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import com.velmebex.core.app.AppContext
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

object ImageCompressor {

    /**
     * Any existing file is deleted first; if anything throws, the trace is printed and null
     * returned, and both streams are closed in finally.
     */
    private fun compressToFile(bitmap: Bitmap, quality: Int, file: File): File? {
        if (file.exists()) {
            file.delete()
        }
        var fos: FileOutputStream? = null
        var baos: ByteArrayOutputStream? = null
        try {
            baos = ByteArrayOutputStream()
            fos = FileOutputStream(file)
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos)
                fos.write(baos.toByteArray())
                return file
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            fos?.close()
            baos?.close()
        }
        return null
    }

    fun compressSize(bitmap: Bitmap, file: File, scale: Float, inPlace: Boolean = true): File? {
        // scale divides each dimension, e.g. 1000x800 with scale 2 gives 500x400; a scale below 1
        // enlarges.
        val bitmapCopy = Bitmap.createBitmap((bitmap.width / scale).toInt(),(bitmap.height / scale).toInt(), Bitmap.Config.ARGB_8888)

        val canvas = Canvas(bitmapCopy)
        val dstRect = Rect(
                0, 0, (bitmap.width / scale).toInt(), (bitmap.height / scale).toInt()
        )
        canvas.drawBitmap(bitmap, null, dstRect, null)

        return compressToFile(bitmapCopy, 90, if (inPlace) {
            file
        } else {
            File(AppContext.applicationContext().externalCacheDir?.absolutePath + File.separator + file.name)
        })
    }
}
