/*
 * Builds a row of a name label, a middle label and an optional right-hand icon by inflating a
 * fixed layout into itself. Every constructor ends in the three-argument one, which calls
 * initViews once. initViews finds the child views, applies each TabView attribute or its resource
 * default, and recycles the array last. The child views stay public so callers can change them
 * later.
 */
package com.velmebex.widget.tabview

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.velmebex.express.courier.R

class DisplayTabView : LinearLayout {

    private var nameTextColor: Int = 0
    private var middleTextColor: Int = 0

    private var nameTextSize: Float = 0.toFloat()
    private var middleTextSize: Float = 0.toFloat()

    private var nameText: String? = null
    private var middleText: String? = null

    private var rightImageVisible: Boolean = false
    private var rightImageRes: Int = 0

    lateinit var tvName: TextView
    lateinit var tvMiddle: TextView
    lateinit var ivRight: ImageView

    /**
     * Runs initViews first, so the labels already show the attribute text; the two text fields are
     * then set to empty and no longer hold that text.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initViews(context, attrs, defStyleAttr)
        nameText = ""
        middleText = ""
    }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0) {}

    constructor(context: Context) : this(context, null) {}


    private fun initViews(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        val mInflater = LayoutInflater.from(context)
        // Attaching to this view makes the inflated children its own, so the findViewById calls
        // below search them; a missing id yields null and the cast throws.
        mInflater.inflate(R.layout.display_tabview, this, true)
        tvName = this.findViewById<View>(R.id.tv_name) as TextView
        tvMiddle = this.findViewById<View>(R.id.tv_middle) as TextView
        ivRight = this.findViewById<View>(R.id.right_icon) as ImageView

        val a = context.obtainStyledAttributes(attrs, R.styleable.TabView)
        if (a != null) {

            nameText = a.getString(R.styleable.TabView_nameText)
            middleText = a.getString(R.styleable.TabView_middleText)

            nameTextColor = a.getColor(R.styleable.TabView_nameTextColor, resources.getColor(R.color.color_3130))
            middleTextColor = a.getColor(R.styleable.TabView_middleTextColor, resources.getColor(R.color.color_666))

            // Dimensions arrive as whole pixels and are applied with COMPLEX_UNIT_PX so they are
            // not scaled twice: 14sp at a scale of 3 becomes 42 px.
            nameTextSize = a.getDimensionPixelSize(R.styleable.TabView_nameTextSize, resources.getDimensionPixelSize(R.dimen.tabview_textsize)).toFloat()
            middleTextSize = a.getDimensionPixelSize(R.styleable.TabView_middleTextSize, resources.getDimensionPixelSize(R.dimen.tabview_textsize)).toFloat()

            rightImageVisible = a.getBoolean(R.styleable.TabView_rightImageVisible, false)

            rightImageRes = a.getResourceId(R.styleable.TabView_tabRightImage, R.drawable.right)

            tvName.setTextColor(nameTextColor)
            tvName.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameTextSize)
            tvName.text = nameText

            tvMiddle.setTextColor(middleTextColor)
            tvMiddle.setTextSize(TypedValue.COMPLEX_UNIT_PX, middleTextSize)
            tvMiddle.text = middleText

            ivRight.setImageDrawable(resources.getDrawable(rightImageRes))
            // GONE unless rightImageVisible is true, so by default the icon takes no space.
            ivRight.visibility = if (rightImageVisible) View.VISIBLE else View.GONE

            val drawable = a.getDrawable(R.styleable.TabView_nameIcon)
            if (drawable != null) {
                // An optional nameIcon is drawn left of the name text at its own intrinsic size.
                tvName.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
                tvName.compoundDrawablePadding = resources.getDimension(R.dimen.view_margin_padding_10).toInt()
            }

            // Kept as the last step, because the array must not be read after it is recycled.
            a.recycle()
        }
    }
}
