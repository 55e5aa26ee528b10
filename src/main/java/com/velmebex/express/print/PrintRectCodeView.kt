/*
 * Shows a rectangle code as up to three character images plus an optional speed icon. Both
 * constructors inflate view_print_rect_code into this LinearLayout and set a white background.
 * updateViews then picks the image for each character and sets whether the icon is visible.
 */
package com.velmebex.express.print

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import com.velmebex.express.courier.R

class PrintRectCodeView : LinearLayout {

    constructor(context: Context) : super(context) {
        init(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context, attrs)
    }

    private fun init(context: Context, attrs: AttributeSet?) {
        val layoutInflater = LayoutInflater.from(context)
        layoutInflater.inflate(R.layout.view_print_rect_code, this, true)
        this.setBackgroundColor(Color.WHITE)
    }

    fun updateViews(rectCode: String, showSpeed: Boolean) {
        // Characters are upper-cased first, so "b" and "B" show the same image. The first goes to
        // slot 1 and the second to slot 2, and every later one overwrites slot 3: for "AB7X", slot
        // 3 ends up showing X. An empty code changes no image.
        var count = 0
        for (c in rectCode.toUpperCase().toCharArray()) {
            ++count
            val resId = when (count) {
                1 -> R.id._matrix_code1
                2 -> R.id._matrix_code2
                else -> R.id._matrix_code3
            }
            val imageView = findViewById<ImageView>(resId)
            // Any character outside A–Z and 0–9 shows the image used for '1'.
            imageView.setImageResource(when(c){
                'A' -> R.drawable.mtx_a
                'B' -> R.drawable.mtx_b
                'C' -> R.drawable.mtx_c
                'D' -> R.drawable.mtx_d
                'E' -> R.drawable.mtx_e
                'F' -> R.drawable.mtx_f
                'G' -> R.drawable.mtx_g
                'H' -> R.drawable.mtx_h
                'I' -> R.drawable.mtx_i
                'J' -> R.drawable.mtx_j
                'K' -> R.drawable.mtx_k
                'L' -> R.drawable.mtx_l
                'M' -> R.drawable.mtx_m
                'N' -> R.drawable.mtx_n
                'O' -> R.drawable.mtx_o
                'P' -> R.drawable.mtx_p
                'Q' -> R.drawable.mtx_q
                'R' -> R.drawable.mtx_r
                'S' -> R.drawable.mtx_s
                'T' -> R.drawable.mtx_t
                'U' -> R.drawable.mtx_u
                'V' -> R.drawable.mtx_v
                'W' -> R.drawable.mtx_w
                'X' -> R.drawable.mtx_x
                'Y' -> R.drawable.mtx_y
                'Z' -> R.drawable.mtx_z
                '0' -> R.drawable.mtx_0
                '1' -> R.drawable.mtx_1
                '2' -> R.drawable.mtx_2
                '3' -> R.drawable.mtx_3
                '4' -> R.drawable.mtx_4
                '5' -> R.drawable.mtx_5
                '6' -> R.drawable.mtx_6
                '7' -> R.drawable.mtx_7
                '8' -> R.drawable.mtx_8
                '9' -> R.drawable.mtx_9
                else -> R.drawable.mtx_1
            })
        }
        // INVISIBLE hides the icon but keeps its space, so the layout does not shift.
        findViewById<ImageView>(R.id._speed_icon).visibility = if (showSpeed) VISIBLE else INVISIBLE
    }
}
