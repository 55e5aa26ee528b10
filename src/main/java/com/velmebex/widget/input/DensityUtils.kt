/*
 * Converts dp and sp sizes to pixels for Int, Float and Double values, using the system display
 * metrics rather than a Context's resources.
 */
package com.velmebex.widget.input

import android.content.res.Resources
import android.util.TypedValue

/** dp to pixels, e.g. a popup's height: 208.dp. */
val Int.dp: Int get() = DensityUtils.getDp(this)

object DensityUtils {

    // Int results are truncated, not rounded: at density 1.5, 3 dp gives 4.5 and becomes 4 px.
    @JvmStatic
    fun getDp(value: Int): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), Resources.getSystem().displayMetrics).toInt()
    }

    // Sp also applies the system font scale, so the result changes with the user's text size
    // setting.
    @JvmStatic
    fun getSp(value: Int): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value.toFloat(), Resources.getSystem().displayMetrics).toInt()
    }

    @JvmStatic
    fun getDp(value: Float): Float {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, Resources.getSystem().displayMetrics)
    }

    @JvmStatic
    fun getSp(value: Float): Float {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, Resources.getSystem().displayMetrics)
    }

    // The Double is narrowed to Float before conversion, so any precision beyond Float is lost.
    @JvmStatic
    fun getDp(value: Double): Double {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), Resources.getSystem().displayMetrics).toDouble()
    }

    @JvmStatic
    fun getSp(value: Double): Double {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value.toFloat(), Resources.getSystem().displayMetrics).toDouble()
    }
}
