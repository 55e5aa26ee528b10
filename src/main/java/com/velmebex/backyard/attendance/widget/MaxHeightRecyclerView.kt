/*
 * A RecyclerView that caps its measured height at an optional maxHeight layout attribute, read
 * once at construction; with a cap set, the list sizes itself to its content up to that height.
 */
package com.velmebex.backyard.attendance.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.velmebex.backyard.attendance.R

class MaxHeightRecyclerView : RecyclerView {

    private var maxHeight = 0

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context,
        attrs,
        defStyleAttr) {
        readAttributes(context, attrs)
    }

    private fun readAttributes(context: Context, attrs: AttributeSet?) {
        val typedArray = context.obtainStyledAttributes(attrs,
            R.styleable.MaxHeightRecyclerView)
        // Defaults to 0, and MATCH_PARENT or WRAP_CONTENT come back negative, so any of these
        // leaves the cap off.
        maxHeight = typedArray.getLayoutDimension(
            R.styleable.MaxHeightRecyclerView_maxHeight,
            maxHeight)
        typedArray.recycle()
    }

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        var heightSpec = heightSpec
        // 设置最大高度值
        if (maxHeight > 0) {
            // AT_MOST replaces the parent's spec and lets the content decide the height, up to
            // maxHeight.
            heightSpec = View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST)
        }
        super.onMeasure(widthSpec, heightSpec)
    }
}
