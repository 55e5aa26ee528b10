/*
 * Draws TextView content rotated about the view centre by mDegree degrees. XML can set the angle
 * through the RotateTextView degree attribute, and it defaults to 0, meaning no rotation. Only the
 * canvas is turned, so measuring and text handling stay those of TextView.
 */
package com.velmebex.widget.textview

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView
import com.velmebex.express.courier.R

class RotateTextView : TextView {//添加自定义属性：角度

    //角度
    var mDegree = 0

    constructor(context: Context) : super(context,null)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs, R.attr.titleTextStyle) {
        gravity = Gravity.CENTER
        //获取角度属性
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.RotateTextView)
        if (typedArray != null) {
            mDegree = typedArray!!.getInt(R.styleable.RotateTextView_degree, 0)
            typedArray!!.recycle()
        }
    }


    override fun onDraw(canvas: Canvas) {
        canvas.save()
        canvas.translate(compoundPaddingLeft.toFloat(), compoundPaddingTop.toFloat())
        // With width 200 and height 100 the pivot is (100, 50) in the translated canvas, and
        // positive degrees turn clockwise on screen.
        canvas.rotate(mDegree.toFloat(), width / 2.0f, height / 2.0f)
        super.onDraw(canvas)
        canvas.restore()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Square view: height follows the measured width
        setMeasuredDimension(measuredWidth,measuredWidth)
    }

}
