/*
 * Downsamples an image file so that neither side is larger than 2000 pixels, then writes it as a
 * JPEG into the app's external cache directory. decodeSampledBitmap picks the sample size and
 * decodes the bitmap. compressPixel saves it with quality 95 when the image was downsampled and
 * 100 otherwise, and returns the new file or null.
 */
package com.velmebex.backyard.attendance.compress

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.velmebex.core.app.AppContext

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * 图片压缩
 */
object ImageCompressor {

    private fun decodeSampledBitmap(path: String, context: Context? = null): Pair<Int, Bitmap?> {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, options)
        // Example: a 5000x3000 image sets 2 here, then the loop raises it to 4, which gives
        // 1250x750 bounds and ends the loop; images within 2000 on both sides keep 1.
        var inSampleSize = 1
        var height = options.outHeight
        var width = options.outWidth
        val reqMaxSize = 2000
        if (height > reqMaxSize || width > reqMaxSize) {
            inSampleSize = 2
        }

        // Calculate new sampleSize based on new height and width
        while (height > reqMaxSize || width > reqMaxSize) {
            inSampleSize += 2
            options.inSampleSize = inSampleSize
            // Still a bounds-only decode, so it reads the sampled size without loading pixels.
            BitmapFactory.decodeFile(path, options)
            height = options.outHeight
            width = options.outWidth
        }

        options.inJustDecodeBounds = false
        options.inSampleSize = inSampleSize
        val bitmap = BitmapFactory.decodeFile(path, options)
        return Pair(inSampleSize, bitmap)
    }

    @Throws(IOException::class)
    fun compressPixel(filePath: String): File? {
        val decodeResult = decodeSampledBitmap(filePath)
        val sampleSize = decodeResult.first
        // A file that can't be decoded gives null here, and no output file is written.
        val originalBitmap = decodeResult.second ?: return null
        val file = File(AppContext.applicationContext().externalCacheDir?.absolutePath + File.separator + System.currentTimeMillis() + ".jpg")
        var out: BufferedOutputStream? = null
        val result: Boolean = try {
            out = BufferedOutputStream(FileOutputStream(file))
            originalBitmap.compress(Bitmap.CompressFormat.JPEG, if (sampleSize > 1) 95 else 100, out).also {
                out.flush()
            }
        } finally {
            out?.close()
        }
        return if (result) {
            file
        } else {
            null
        }
    }
}
