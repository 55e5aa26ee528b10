/*
 * Shrinks an image file so neither side exceeds 2000 px and writes it as a JPEG into the app's
 * external cache. Bounds-only decode passes pick a sample size, then one full decode runs with
 * that size.
 */
package com.velmebex.upload

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream

object ImageCompressor {

    private fun getCompressBitmap(filePath: String, context: Context? = null): Pair<Int, Bitmap?> {
        var inSampleSize: Int = 1
        val options: BitmapFactory.Options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(filePath, options)

        // Images of 2000 px or less on each side keep a sample size of 1 and are decoded at full
        // size.
        if (options.outHeight > 2000 || options.outWidth > 2000) {
            inSampleSize = 2
            options.inSampleSize = inSampleSize
            BitmapFactory.decodeFile(filePath, options)
        }

        // Grow the sample size until both sides fit within 2000 px
        while (options.outHeight > 2000 || options.outWidth > 2000) {
            inSampleSize += 2
            options.inSampleSize = inSampleSize
            BitmapFactory.decodeFile(filePath, options)
        }

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false
        options.inSampleSize = inSampleSize

        // The sample size is returned with the bitmap so the caller can tell whether any
        // downsampling happened.
        return Pair(inSampleSize, BitmapFactory.decodeFile(filePath, options))
    }

    fun compressPixel(context: Context, filePath: String): File? {
        val decodedPair = getCompressBitmap(filePath)
        val inSampleSize = decodedPair.first
        val bitmap = decodedPair.second

        if (bitmap != null) {
            val file = File(
                "${context.externalCacheDir?.absolutePath}"
                        + File.separator + "${System.currentTimeMillis()}.jpg"
            )
            if (BufferedOutputStream(
                    FileOutputStream(file)
                ).use {
                    // Quality is 95 for a downsampled image and 100 otherwise. The file is
                    // returned only when compress reports success.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, if (inSampleSize > 1) 95 else 100, it).also { _ ->
                        it.flush()
                    }
                }
            ) {
                return file
            }
        }
        return null
    }

}
