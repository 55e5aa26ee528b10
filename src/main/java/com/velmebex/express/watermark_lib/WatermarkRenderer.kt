/*
 * Draws a tiled, rotated text watermark into a transparent bitmap of the requested size. The
 * caller sets the public fields and then calls getWaterBitmap. Text containing "\r\n" is drawn as
 * two stacked lines, and the part after the break is kept in mDate. The bitmap lives in the
 * companion and is shared by all renderers, so it is reused until the size or a drawing field
 * changes.
 */
package com.velmebex.express.watermark_lib

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint

class WatermarkRenderer() {
    private val paint = Paint()
    var mText: String? = null
    var mTextColor = 0
    var mTextSize = 36f
    var mRotation = 0f
    var mDensity = 0
    var mDate: String? = null
    fun getWaterBitmap(width: Int, height: Int): Bitmap? {
        val splitStr = mText!!.split("\r\n")
        if (!splitStr.isNullOrEmpty() && splitStr.size > 1) {
            mDate = splitStr[1]
        }

        // The bitmap is kept in the companion and rebuilt only when the size or drawing
        // settings differ from those it was built with.
        val key = listOf(width, height, mText, mTextColor, mTextSize, mRotation, mDensity, mDate)
        if (waterBitmap == null || key != waterKey) {
            waterKey = key
            waterBitmap = Bitmap.createBitmap(
                width,
                height,
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(waterBitmap!!)
            // Rows run up to the diagonal so the rotated grid still covers the corners. For 1080
            // by 1920, the diagonal is 2202, which gives rows every 220 pixels from 220 to 2200.
            val max = Math.sqrt(
                (width * width + height * height).toDouble()
            )
                .toInt()
            paint.color = mTextColor
            paint.textSize = mTextSize
            paint.isAntiAlias = true
            // This is the horizontal step unit: the width of the whole text, including any second
            // line, plus mDensity. Copies in a row sit 2m apart, and odd rows start m further
            // right.
            val m = mDensity + paint.measureText(
                mText
            )
            canvas.drawColor(Color.TRANSPARENT)
            canvas.rotate(mRotation)
            var i = max / 10
            var p = 0
            // Rows are shifted by one text width on every other line
            while (i <= max) {
                run {
                    var j = -width.toFloat() + p % 2 * m
                    while (j < width) {
                        if (mDate != null) {
                            canvas.drawText(
                                splitStr[0],
                                j,
                                i.toFloat(),
                                paint
                            )
                            // The second line sits one text size below the first.
                            canvas.drawText(
                                mDate!!,
                                j,
                                i.toFloat() + mTextSize,
                                paint
                            )
                        } else {
                            canvas.drawText(
                                mText!!,
                                j,
                                i.toFloat(),
                                paint
                            )
                        }
                        j += 2 * m
                    }
                }
                i += max / 10
                p++
            }
        }
        return waterBitmap
    }

    companion object {
        var waterBitmap: Bitmap? = null
        private var waterKey: List<Any?>? = null
    }
}
