// Stand-in for Huawei HMS ScanKit's com.huawei.hms.hmsscankit.ScanUtil (not served from Maven Central):
// buildBitmap draws content as a QR code (ZXing's QRCodeWriter, error correction level L, UTF-8) or, for
// CODE128_SCAN_TYPE, as a Code 128 code (Code128Writer), black modules on white, at the asked size.
package com.huawei.hms.hmsscankit

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.huawei.hms.ml.scan.HmsBuildBitmapOption

object ScanUtil {

    @JvmStatic
    @Throws(WriterException::class)
    fun buildBitmap(content: String?, type: Int, width: Int, height: Int, option: HmsBuildBitmapOption?): Bitmap {
        if (content.isNullOrEmpty()) throw WriterException("content is empty")
        if (type == com.huawei.hms.ml.scan.HmsScanBase.CODE128_SCAN_TYPE) return Code128Writer.buildBitmap(content, type, width, height, option)
        val hints = mapOf(
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.L,
            EncodeHintType.CHARACTER_SET to "UTF-8",
            EncodeHintType.MARGIN to (option?.margin ?: 1)
        )
        val matrix = try {
            QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints)
        } catch (e: com.google.zxing.WriterException) {
            throw WriterException(e.message)
        }
        val w = matrix.width
        val h = matrix.height
        val pixels = IntArray(w * h) { if (matrix.get(it % w, it / w)) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
    }
}
