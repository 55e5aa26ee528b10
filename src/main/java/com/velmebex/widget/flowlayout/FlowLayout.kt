/*
 * Arranges children in rows from left to right, starting a new row when the next child plus its
 * horizontal margins would pass the width inside the padding, and aligns each row from the
 * tag_gravity attribute. onMeasure measures every visible child with margins and sums the rows to
 * size itself when a spec is not EXACTLY. onLayout then splits the children into rows again from
 * their measured sizes and the final width, and places them. Both loops share the same break rule,
 * so changing one without the other makes the laid-out rows disagree with the measured height.
 */
package com.velmebex.widget.flowlayout

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import com.velmebex.express.courier.R
import kotlin.jvm.JvmOverloads

/**
 * 流式布局
 */
open class FlowLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : ViewGroup(context, attrs, defStyle) {
    /**
     * Rebuilt on each onLayout; index i of mAllViews, mLineHeight and mLineWidth describes the
     * same row, and the heights and widths include child margins.
     */
    protected var mAllViews: MutableList<List<View>> = ArrayList();//保存所有的子View
    protected var mLineHeight: MutableList<Int> = ArrayList();//保存每一行行高
    protected var mLineWidth: MutableList<Int> = ArrayList();//保存每一行的行宽
    private var currentLine: MutableList<View> = ArrayList(); //记录当前行的view
    /**
     * Set once in init from tag_gravity, defaulting to GRAVITY_UNSET, and compared against the
     * companion constants in onLayout.
     */
    private val gravity: Int


    companion object {
        private val TAG: String = "FlowLayout"
        private var GRAVITY_UNSET = -1 //左对齐
        private var GRAVITY_END = 1 //右对齐
        private val GRAVITY_CENTER = 0 //居中对齐

    }


    init {
        //获取布局属性
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.TagFlowLayout)
        gravity = typedArray.getInt(R.styleable.TagFlowLayout_tag_gravity, GRAVITY_UNSET)
        typedArray.recycle() //释放

    }

    override fun generateDefaultLayoutParams(): LayoutParams {
        // Measure and layout cast every child's params to MarginLayoutParams, so children added
        // without params get margin-capable ones.
        return MarginLayoutParams(MarginLayoutParams.WRAP_CONTENT, MarginLayoutParams.WRAP_CONTENT)
    }

    override fun generateLayoutParams(attrs: AttributeSet): LayoutParams {
        // Used for children declared in XML, so their layout_margin attributes are read.
        return MarginLayoutParams(context, attrs)
    }

    /**
     * 按行摆放子view
     * [mAllViews]保存每一行的view，
     * [mLineHeight][mLineWidth]保存每一行的高度和宽度
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        mAllViews.clear()
        mLineHeight.clear()
        mLineWidth.clear()
        currentLine.clear()
        val width = width
        var lineHeight = 0
        var lineWidth = 0
        val childCount = childCount
        //将子view分行
        (0 until childCount).forEach {
            val childView = getChildAt(it)
            //满足条件的view才进行计算
            if (childView.visibility != View.GONE) {
                //通过MarginLayoutParams获取View的外边距
                val layoutParams = childView.layoutParams as MarginLayoutParams
                //子view的宽和高
                val childWidth = childView.measuredWidth
                val childHeight = childView.measuredHeight
                //如果宽度超过的话说明需要换行
                if (childWidth + lineWidth + layoutParams.leftMargin + layoutParams.rightMargin > width - paddingLeft - paddingRight) {
                    //记录当前行的高度
                    mLineHeight.add(lineHeight)
                    //将前值已经入队的view放入缓存
                    mAllViews.add(currentLine)
                    //将使用的宽度放入数组，重置信息，对应下一行的第一个
                    mLineWidth.add(lineWidth)
                    // The finished row is stored and the counters restart; the common code below
                    // then adds the child, so the new row begins with it. Example: with an inner
                    // width of 300 and three children 120 wide without margins, the running widths
                    // are 120 and 240; the third would reach 360, so the first row closes at 240
                    // and the third child starts a new row.
                    lineWidth = 0
                    lineHeight = childHeight + layoutParams.topMargin + layoutParams.bottomMargin
                    //装入列队的控件，在换行后，应该从空开始
                    currentLine = mutableListOf()
                }
                //对应该行中的每一个子控件的处理
                lineWidth = lineWidth + childWidth + layoutParams.leftMargin + layoutParams.rightMargin
                lineHeight = Math.max(lineHeight, childHeight + layoutParams.topMargin + layoutParams.bottomMargin)
                // currentLine is replaced by a new list on each break rather than cleared, because
                // the previous list object is already held in mAllViews.
                currentLine.add(childView)


            }
        }
        //将行高和行宽最后一行数据进行记录
        mLineHeight.add(lineHeight)
        // The last row is stored only here, after the loop; with no visible children this adds one
        // empty row of height 0.
        mLineWidth.add(lineWidth)
        mAllViews.add(currentLine)
        var finalLeft = paddingLeft
        var finalTop = paddingTop
        (0 until mAllViews.size).forEach {
            // Reuses currentLine to walk the stored rows; the cast holds because each stored row
            // was built as a mutable list.
            currentLine = mAllViews[it] as MutableList<View>
            var lineHeight1 = mLineHeight[it]
            var lineWidth1 = mLineWidth[it]
            when (gravity) {
                GRAVITY_UNSET -> finalLeft = paddingLeft
                // For width 400, row width 300 and padding 10 on each side, the row starts at 50.
                GRAVITY_CENTER -> finalLeft = (width - paddingLeft - paddingRight - lineWidth1) / 2 + paddingLeft
                // With the same numbers the row starts at 90.
                GRAVITY_END -> finalLeft = width - paddingRight - lineWidth1
            }
            (0 until currentLine.size).forEach { index ->
                val childView = currentLine[index]
                if (childView.visibility != View.GONE) {
                    //获取MarginLayoutParams配置
                    val layoutParams = childView.layoutParams as MarginLayoutParams
                    // Each child sits at the running left offset plus its own left margin; the
                    // offset then grows by the child's width and both margins.
                    val lc = finalLeft + layoutParams.leftMargin
                    val tc = finalTop + layoutParams.topMargin
                    val rc = lc + childView.measuredWidth
                    val bc = tc + childView.measuredHeight
                    //开始布局
                    childView.layout(lc, tc, rc, bc)
                    finalLeft += childView.measuredWidth + layoutParams.leftMargin + layoutParams.rightMargin
                }
            }
            // Rows stack by their recorded height, which already includes the tallest child's
            // vertical margins.
            finalTop += lineHeight1
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        //首先获取父控件给出的宽高和模式
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val childCount = childCount
        var maxWidth = 0 //最宽一行的宽度，测量模式不是EXACTLY时使用
        var maxHeight = 0 //所有行叠加的高度，测量模式不是EXACTLY时使用
        var lineWidth = 0
        var lineHeight = 0
        (0 until childCount).forEach {
            //获取子控件
            val childView = getChildAt(it)
            //判断当前控件的是否隐藏
            if (childView.visibility == View.GONE) {
                //单独处理只有最后一个view是GONE状态
                if (it == childCount - 1) {
                    // When the last child is GONE, the else branch never reaches its final-row
                    // step, so the open row is closed here instead.
                    maxWidth = Math.max(lineWidth, maxWidth)
                    maxHeight += lineHeight
                }
            } else {
                //需要判断当前行宽是否超出
                measureChildWithMargins(childView, widthMeasureSpec, 0, heightMeasureSpec, 0)
                val layoutParams = childView.layoutParams as MarginLayoutParams
                val childWidth = childView.measuredWidth + layoutParams.leftMargin + layoutParams.rightMargin
                val childHeight = childView.measuredHeight + layoutParams.topMargin + layoutParams.bottomMargin

                if (lineWidth + childWidth > widthSize - paddingLeft - paddingRight) {
                    //说明控件超出父布局，进行换行
                    //这一行宽度只是针对上一行来说的
                    maxWidth = Math.max(maxWidth, lineWidth)
                    //前几行叠加高度
                    maxHeight += lineHeight
                    //新的一行从当前控件开始
                    lineWidth = childWidth
                    lineHeight = childHeight
                } else {
                    //叠加当前的控件宽度
                    lineWidth += childWidth
                    //每一行的高度，由高度度量，求得最大值
                    lineHeight = Math.max(lineHeight, childHeight)
                }
                //最后一个子View,记录最后一行的宽度和高度
                if (it == childCount - 1) {
                    maxWidth = Math.max(lineWidth, maxWidth)
                    maxHeight += lineHeight
                }
            }


        }

        val finalWidth = if (widthMode == MeasureSpec.EXACTLY) {
            widthSize
        } else {
            // Without EXACTLY, the size is the widest row or the summed row heights, plus padding;
            // an EXACTLY spec wins regardless of content.
            maxWidth + paddingLeft + paddingRight
        }

        val finalHeigth = if (heightMode == MeasureSpec.EXACTLY) {
            heightSize
        } else {
            maxHeight + paddingTop + paddingBottom
        }
        setMeasuredDimension(finalWidth, finalHeigth)

    }

    override fun generateLayoutParams(p: LayoutParams): LayoutParams {
        // Copies any other params into MarginLayoutParams for the same cast in measure and layout.
        return MarginLayoutParams(p)
    }
}
