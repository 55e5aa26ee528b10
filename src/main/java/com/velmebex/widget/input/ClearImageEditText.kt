/*
 * An edit text with an optional left icon, a right-hand delete icon shown only while the field is
 * focused and non-empty, and a line drawn near its bottom whose colour follows focus. Styled
 * attributes are read once by initAttributes, and only the constructors that receive an
 * AttributeSet call it, so a view built from code alone never draws the line or gets a delete
 * icon. Focus and text changes both go through updateDrawables, which swaps the compound drawables
 * and picks currentLineColor before invalidating; onDraw then paints with that colour. A tap
 * released over the right drawable clears the text and then calls the clear listener.
 */
package com.velmebex.widget.input

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import com.velmebex.express.courier.R

class ClearImageEditText : AppCompatEditText {

    private var deleteIconRes = 0
    /**
     * Stays null when drawLine is false; onDraw only dereferences it inside the drawLine check.
     */
    private var deleteIcon: Drawable? = null
    private var leftIconRes = 0
    private var leftIcon: Drawable? = null
    private var cursorRes = 0

    private var focusLineColor = 0
    private var unfocusLineColor = 0
    private var currentLineColor = 0

    private var unusedPadding = 0

    private var linePosition = 0
    private var clearListener: (() -> Unit)? = null

    private var linePaint: Paint? = null
    private var drawLine: Boolean = false


    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initAttributes(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        initAttributes(context, attrs)
    }


    /**
     * 自定义属性与默认值
     */
    private fun initAttributes(context: Context, attrs: AttributeSet) {
        val ta = context.obtainStyledAttributes(attrs, R.styleable.SuperEditText)
        //左侧icon
        val leftDrawable = ta.getDrawable(R.styleable.SuperEditText_ic_left_drawable)
        leftIcon = leftDrawable
        if (leftIcon != null) {
            setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, null, null)
            compoundDrawablePadding = DensityUtils.getDp(8) // 这个是设置左侧icon到文本的距离
        } else {
            // 没有icon,不需要设置Padding值
            setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
        }

        //右侧icon
        deleteIconRes = ta.getResourceId(R.styleable.SuperEditText_ic_delete, R.drawable.delete)
        // Bounds are set by hand because updateDrawables uses setCompoundDrawables, which keeps a
        // drawable's existing bounds instead of applying its intrinsic size.
        deleteIcon = resources.getDrawable(deleteIconRes)
        deleteIcon!!.setBounds(0, 0, deleteIcon!!.intrinsicWidth, deleteIcon!!.intrinsicHeight)

        //光标样式
        cursorRes = ta.getResourceId(R.styleable.SuperEditText_cursor, R.drawable.cursor)
        // Sets TextView's private cursor-resource field by reflection; if the field cannot be
        // found or written, the stack trace is printed and the default cursor stays.
        try {
            val f = TextView::class.java.getDeclaredField("mCursorDrawableRes")
            f.isAccessible = true
            f[this] = cursorRes
        } catch (ex: java.lang.Exception) {
            ex.printStackTrace()
        }

        //是否划线
        drawLine = ta.getBoolean(R.styleable.SuperEditText_drawLine, true)
        if (drawLine) {
            linePaint = Paint()
            linePaint!!.strokeWidth = 2f
            //初始化画线颜色
            val focusColor = context.resources.getColor(R.color.color_c5c5)
            val unFocusColor = context.resources.getColor(R.color.color_9b9b)
            focusLineColor = ta.getColor(R.styleable.SuperEditText_lineColor_click, focusColor)
            unfocusLineColor =
                ta.getColor(R.styleable.SuperEditText_lineColor_unclick, unFocusColor)
            // The field starts unfocused, so the first draw uses the unfocused colour.
            currentLineColor = unfocusLineColor
            //画笔颜色
            linePaint!!.color = unfocusLineColor

            //线的位置
            linePosition = ta.getInteger(R.styleable.SuperEditText_linePosition, 1)


            //去除背景
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                // The background is removed only when a line is drawn, so the line replaces it.
                background = null
            } else {
                setBackgroundDrawable(null)
            }
        }
        // The typed array must be recycled after the last attribute read.
        ta.recycle()
    }

    fun deleteHide() {
        // With deleteIcon null, later updateDrawables calls also pass null for the right drawable,
        // so the icon stays hidden for this instance.
        deleteIcon = null
        setCompoundDrawables(leftIcon, null, null, null)
        invalidate()
    }


    /**
     * 划线
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (drawLine) {
            // The paint colour is refreshed on every draw from currentLineColor, which
            // updateDrawables sets before invalidating.
            linePaint!!.color = currentLineColor
            val scrollX = scrollX
            // The line's y is measuredHeight minus linePosition, for example 100 - 1 = 99. Its end
            // is shifted by scrollX so it still reaches the right edge when the text scrolls
            // sideways.
            val width = measuredWidth
            //画线
            canvas.drawLine(
                0f, (measuredHeight - linePosition).toFloat(),
                (scrollX + width).toFloat(), (measuredHeight - linePosition).toFloat(), linePaint!!
            )
        }
    }

    /**
     * 焦点
     */
    override fun onFocusChanged(focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect)
        // The delete icon needs both focus and text; the line colour depends on focus alone.
        updateDrawables(focused && length() > 0, focused)
    }

    /**
     * 文本变化
     */
    override fun onTextChanged(text: CharSequence, start: Int, lengthBefore: Int, lengthAfter: Int) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter)
        updateDrawables(hasFocus() && text.isNotEmpty(), hasFocus())
    }

    /**
     * 删除
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            // Hit band for the right drawable: with width 300, paddingRight 10, getDp(8) returning
            // 20 and a 40-wide icon, taps with x from 230 to 270 clear the text. The event still
            // goes on to super afterwards.
            if (compoundDrawables[2] != null && event.x <= width - (paddingRight + DensityUtils.getDp(
                    8
                ))
                && event.x >= width - (paddingRight + DensityUtils.getDp(8)) - compoundDrawables[2].intrinsicWidth
            ) {
                setText("")
                clearListener?.invoke()
            }
        }
        return super.onTouchEvent(event)
    }

    fun setOnClearTextListener(func: () -> Unit) {
        clearListener = func
    }

    /**
     * 更新画线和删除icon
     */
    private fun updateDrawables(deleteIconDisplay: Boolean, isFocus: Boolean) {
        setCompoundDrawables(
            leftIcon, null, if (deleteIconDisplay) deleteIcon else null,
            null
        )
        currentLineColor = if (isFocus) focusLineColor else unfocusLineColor
        invalidate()
    }

}
