// Stands in for the IDCardCamera library's ImageUtils (saving a bitmap, decoding a camera preview frame).
package idcard.camera.common.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object ImageUtils {
    /** Writes src to filePath in the given format; false when there is no bitmap or the write fails. */
    @JvmStatic
    fun save(src: Bitmap?, filePath: String, format: Bitmap.CompressFormat): Boolean {
        if (src == null || src.isRecycled) return false
        val file = File(filePath)
        file.parentFile?.let { if (!it.exists() && !it.mkdirs()) return false }
        return try {
            FileOutputStream(file).use { out -> src.compress(format, 100, out) }
        } catch (e: IOException) {
            false
        }
    }

    /** Decodes an NV21 camera preview frame of width x height into a bitmap; null when it cannot be decoded. */
    @JvmStatic
    fun getBitmapFromByte(bytes: ByteArray, width: Int, height: Int): Bitmap? {
        val out = ByteArrayOutputStream()
        val yuv = YuvImage(bytes, ImageFormat.NV21, width, height, null)
        if (!yuv.compressToJpeg(Rect(0, 0, width, height), 100, out)) return null
        val jpeg = out.toByteArray()
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
    }
}
