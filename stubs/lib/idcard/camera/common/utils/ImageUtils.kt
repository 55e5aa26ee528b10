// Stands in for the IDCardCamera library's ImageUtils (saving a bitmap, decoding a camera preview frame).
package idcard.camera.common.utils

import android.graphics.Bitmap
import android.graphics.Color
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

    /** Decodes an NV21 camera preview frame of width x height into a bitmap; null when the frame is too short. */
    @JvmStatic
    fun getBitmapFromByte(bytes: ByteArray, width: Int, height: Int): Bitmap? {
        if (bytes.size < width * height * 3 / 2) return null
        val pixels = IntArray(width * height) { i ->
            val luma = bytes[i].toInt() and 0xff
            val chroma = width * height + (i / width / 2) * width + (i % width and 1.inv())
            val v = (bytes[chroma].toInt() and 0xff) - 128
            val u = (bytes[chroma + 1].toInt() and 0xff) - 128
            Color.rgb((luma + 1.402 * v).toInt().coerceIn(0, 255), (luma - 0.344 * u - 0.714 * v).toInt().coerceIn(0, 255),
                (luma + 1.772 * u).toInt().coerceIn(0, 255))
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }
}
