/*
 * Builds a tab from an icon with a red badge over its top-right corner and a label centered
 * beneath it, stacked inside this vertical LinearLayout. init reads the topMargin attribute first,
 * then passes one RelativeLayout through the three add methods: the icon and badge go into it, and
 * addTabText attaches it to this view before appending the label. Selection is forwarded to the
 * label and icon, and the badge is driven by showNotifyNo, directly or through updateNotifyNo,
 * which sums two counters kept in the view's tag.
 */
package com.velmebex.widget.button

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.velmebex.library.widget.R

/**
 * tab 按钮
 */

class TabButton : LinearLayout {

    lateinit var tabTV: TextView
    lateinit var tabImage: ImageView
    lateinit var mIndicatorTextView: TextView
    /**
     * Gap in pixels between the icon group and the label; stays 0 unless the topMargin attribute
     * is set.
     */
    private var topMargin: Int = 0

    constructor(context: Context) : super(context) {
        init(context, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs)
    }

    private fun init(context: Context, attrs: AttributeSet?) {
        orientation = LinearLayout.VERTICAL

        val ta = context.obtainStyledAttributes(attrs, R.styleable.TabButton)
        topMargin = ta.getDimension(R.styleable.TabButton_topMargin, topMargin.toFloat()).toInt()
        ta.recycle()
        clipChildren = false

        val relativeLayout = RelativeLayout(context)
        // The icon gets its id before the badge's ALIGN_RIGHT rule refers to it, and the
        // RelativeLayout is attached to this view only in addTabText, so it sits above the label.
        addTabImage(attrs, relativeLayout)
        addIndicatorView(attrs, relativeLayout)
        addTabText(attrs, relativeLayout)
    }

    private fun addTabImage(attrs: AttributeSet?, relativeLayout: RelativeLayout) {

        val rlLayoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )

        // The tab's own XML attributes are passed on, so image attributes written on the TabButton
        // tag apply to this ImageView.
        tabImage = ImageView(context, attrs)
        tabImage.id = R.id.idForTabImage
        tabImage.isSelected = false

        val padding =
            resources.getDimension(R.dimen.view_margin_padding_2).toInt()
        tabImage.setPadding(padding, 0, padding, 0)

        val lp = rlLayoutParams.apply {
            // -1 is RelativeLayout.TRUE, which switches the centering rule on.
            addRule(RelativeLayout.CENTER_IN_PARENT, -1)
        }
        relativeLayout.addView(tabImage, lp)
    }

    private fun addTabText(attrs: AttributeSet?, relativeLayout: RelativeLayout) {
        val layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.CENTER_HORIZONTAL
        }

        addView(relativeLayout, layoutParams)
        val layoutParams2 = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.CENTER_HORIZONTAL
        }
        tabTV = TextView(context, attrs)
        tabTV.id = 0
        layoutParams2.topMargin = topMargin
        addView(tabTV, layoutParams2)
    }

    // 添加红点
    private fun addIndicatorView(attrs: AttributeSet?, relativeLayout: RelativeLayout) {
        val indicatorWidth = resources.getDimensionPixelSize(R.dimen.indicator_width)
        // Square badge; the negative top and right margins push it up and out past the icon's
        // top-right corner.
        val lp = RelativeLayout.LayoutParams(indicatorWidth, indicatorWidth).apply {
            topMargin = -resources.getDimension(R.dimen.view_margin_padding_2).toInt()
            rightMargin = -resources.getDimension(R.dimen.view_margin_padding_2).toInt()
        }
        mIndicatorTextView = TextView(context).apply {
            // Stays hidden until showNotifyNo gets a value that is not empty and not "0".
            visibility = View.INVISIBLE
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                resources.getDimension(R.dimen.indicator_text_size)
            )
        }
        lp.addRule(RelativeLayout.ALIGN_RIGHT, R.id.idForTabImage)
        relativeLayout.addView(mIndicatorTextView, lp)
    }

    fun hideNotifyView() {
        mIndicatorTextView.visibility = GONE
    }

    override fun isSelected(): Boolean {
        // Reads the label's state, since setSelected below never updates this layout's own flag.
        return tabTV.isSelected
    }

    override fun setSelected(selected: Boolean) {
        tabTV.isSelected = selected
        tabImage.isSelected = selected
    }

    fun showNotifyNo(number: String) {
        // Sizes are written straight into the badge's existing params, created in
        // addIndicatorView.
        val layoutParams = mIndicatorTextView.layoutParams as RelativeLayout.LayoutParams
        var width: Int =  resources.getDimensionPixelSize(R.dimen.tab_notify_dot)
        // Empty or "0" hides the badge with GONE rather than the initial INVISIBLE.
        if (TextUtils.isEmpty(number) || "0" == number) {
            hideNotifyView()
            return
        }
        // Non-numeric text makes parseInt throw NumberFormatException. A positive count such as
        // "5" shows as text on a dot of tab_notify_dot size; a negative one such as "-1" gives a
        // blank dot of indicator_small_width.
        if (Integer.parseInt(number) > 0) {
            mIndicatorTextView.text = number

        } else {
            width = resources.getDimensionPixelSize(R.dimen.indicator_small_width)
            mIndicatorTextView.text = ""
        }
        layoutParams.width = width
        layoutParams.height = width
        mIndicatorTextView.setBackgroundResource(R.drawable.red_dot_new)
        mIndicatorTextView.visibility = View.VISIBLE
    }


    // tag 中保存两个计数，按需清零后显示两者之和
    fun updateNotifyNo(clearFirst: Boolean, clearSecond: Boolean) {
        // The tag must already hold an IntArray; any other tag, or none, makes this cast throw.
        val counts = this.tag as IntArray
        if (counts.size < 2) return
        // Clearing writes into the stored array, so the zero holds for later calls. For example
        // [3, 2] with clearFirst becomes [0, 2] and shows "2"; clearing both gives "0", which
        // hides the badge.
        if (clearFirst) {
            counts[0] = 0
        }
        if (clearSecond) {
            counts[1] = 0
        }

        showNotifyNo("" + (counts[0] + counts[1]))
    }
}
