package com.velmebex.express.print

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import com.velmebex.resources.AppResources

class PrintRectCodeView : LinearLayout {

    constructor(context: Context) : super(context) {
        init(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context, attrs)
    }

    private fun init(context: Context, attrs: AttributeSet?) {
        val layoutInflater = LayoutInflater.from(context)
        // Attaching to this view makes the inflated children reachable through findViewById.
        layoutInflater.inflate(AppResources.layout.view_print_rect_code, this, true)
        this.setBackgroundColor(Color.WHITE)
    }

    /**
     * The first character fills slot 1, the second fills slot 2, and every later one overwrites
     * slot 3, so "ABCD" shows A, B, D. Characters outside A-Z and 0-9 show the "1" image. A
     * shorter code leaves the remaining slots unchanged.
     */
    fun updateViews(rectCode: String, showSpeed: Boolean) {
        var count = 0
        for (c in rectCode.toUpperCase().toCharArray()) {
            ++count
            val resId = when (count) {
                1 -> AppResources.id._matrix_code1
                2 -> AppResources.id._matrix_code2
                else -> AppResources.id._matrix_code3
            }
            val imageView = findViewById<ImageView>(resId)
            imageView.setImageResource(when(c){
                'A' -> AppResources.DrawableRes2.mtx_a
                'B' -> AppResources.DrawableRes2.mtx_b
                'C' -> AppResources.DrawableRes2.mtx_c
                'D' -> AppResources.DrawableRes2.mtx_d
                'E' -> AppResources.DrawableRes2.mtx_e
                'F' -> AppResources.DrawableRes2.mtx_f
                'G' -> AppResources.DrawableRes2.mtx_g
                'H' -> AppResources.DrawableRes2.mtx_h
                'I' -> AppResources.DrawableRes2.mtx_i
                'J' -> AppResources.DrawableRes2.mtx_j
                'K' -> AppResources.DrawableRes2.mtx_k
                'L' -> AppResources.DrawableRes2.mtx_l
                'M' -> AppResources.DrawableRes2.mtx_m
                'N' -> AppResources.DrawableRes2.mtx_n
                'O' -> AppResources.DrawableRes2.mtx_o
                'P' -> AppResources.DrawableRes2.mtx_p
                'Q' -> AppResources.DrawableRes2.mtx_q
                'R' -> AppResources.DrawableRes2.mtx_r
                'S' -> AppResources.DrawableRes2.mtx_s
                'T' -> AppResources.DrawableRes2.mtx_t
                'U' -> AppResources.DrawableRes2.mtx_u
                'V' -> AppResources.DrawableRes2.mtx_v
                'W' -> AppResources.DrawableRes2.mtx_w
                'X' -> AppResources.DrawableRes2.mtx_x
                'Y' -> AppResources.DrawableRes2.mtx_y
                'Z' -> AppResources.DrawableRes2.mtx_z
                '0' -> AppResources.DrawableRes2.mtx_0
                '1' -> AppResources.DrawableRes2.mtx_1
                '2' -> AppResources.DrawableRes2.mtx_2
                '3' -> AppResources.DrawableRes2.mtx_3
                '4' -> AppResources.DrawableRes2.mtx_4
                '5' -> AppResources.DrawableRes2.mtx_5
                '6' -> AppResources.DrawableRes2.mtx_6
                '7' -> AppResources.DrawableRes2.mtx_7
                '8' -> AppResources.DrawableRes2.mtx_8
                '9' -> AppResources.DrawableRes2.mtx_9
                else -> AppResources.DrawableRes2.mtx_1
            })
        }
        // INVISIBLE keeps the icon's space, so the code images do not shift.
        findViewById<ImageView>(AppResources.id._speed_icon).visibility = if (showSpeed) VISIBLE else INVISIBLE
    }
}
