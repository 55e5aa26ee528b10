/*
 * Keeps one shared watermark configuration and paints it over an activity's window. Settings reach
 * the shared instance through its chained setters or through Builder, which stores them in
 * WatermarkParams and copies them all onto the instance in create. show copies the current
 * settings into a new WatermarkRenderer and asks it for a bitmap the size of the default display.
 * It then sets that bitmap as the decor view's foreground, so it draws above all content. Because
 * every Builder writes to the same instance, the latest create or setter call decides what every
 * later show draws.
 */
package com.velmebex.express.watermark_lib

import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import androidx.annotation.RequiresApi

class Watermark private constructor() {
    private var text: String = ""
    private var textColor: Int = 0x33000000
    private var textSize: Float = 25F
    private var rotation: Float = 0F
    var mDensity = 0

    companion object {
        private var instance: Watermark? = null
        /**
         * Creates the instance on the first call and returns that same object afterwards;
         * Builder.create relies on it being non-null.
         */
        fun getInstance(): Watermark? {
            if (instance == null) {
                synchronized(Watermark::class.java) {
                    instance = Watermark()
                }
            }
            return instance
        }
    }

    /**
     * Each setter returns the shared instance so calls can be chained.
     */
    fun setDensity(density: Int): Watermark? {
        this.mDensity = density
        return instance
    }

    fun setRotation(rotation: Float): Watermark? {
        this.rotation = rotation
        return instance
    }

    fun setText(text: String): Watermark? {
        this.text = text
        return instance
    }

    fun setTextColor(textColor: Int): Watermark? {
        this.textColor = textColor
        return instance
    }

    fun setTextSize(textSize: Float): Watermark? {
        this.textSize = textSize
        return instance
    }

    /**
     * Setting decorView.foreground uses View.setForeground, which needs API 23.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    fun show(activity: Activity) {
        val watermarkRenderer = WatermarkRenderer().apply {
            mText = this@Watermark.text
            mTextColor = this@Watermark.textColor
            mTextSize = this@Watermark.textSize
            mRotation = this@Watermark.rotation
            mDensity = this@Watermark.mDensity
        }
        activity.window.decorView.foreground = BitmapDrawable(
            watermarkRenderer.getWaterBitmap(
                activity.windowManager.defaultDisplay.width,
                activity.windowManager.defaultDisplay.height
            )
        )
    }

    /**
     * These defaults differ from Watermark's own: size 36, rotation -25 and density 30 instead of
     * 25, 0 and 0. A Builder with no setters called still overwrites all three.
     */
    class WatermarkParams {
        var mText: String = ""
        var mTextColor: Int = 0x33000000
        var mTextSize: Float = 36F
        var mRotation: Float = -25F
        var mDensity = 30
        fun apply(watermark: Watermark) {
            watermark.setText(mText)
            watermark.setRotation(mRotation)
            watermark.setTextColor(mTextColor)
            watermark.setTextSize(mTextSize)
            watermark.setDensity(mDensity)
        }
    }

    class Builder {
        private val params = WatermarkParams()
        fun setDensity(density: Int): Builder {
            params.mDensity = density
            return this
        }

        fun setMessage(message: String): Builder {
            params.mText = message
            return this
        }

        fun setRotation(rotation: Float): Builder {
            params.mRotation = rotation
            return this
        }

        fun setTextColor(textColor: Int): Builder {
            params.mTextColor = textColor
            return this
        }

        fun setTextSize(textSize: Float): Builder {
            params.mTextSize = textSize
            return this
        }

        fun create(): Watermark {
            val watermark = getInstance()!!
            params.apply(watermark)
            return getInstance()!!
        }
    }
}
