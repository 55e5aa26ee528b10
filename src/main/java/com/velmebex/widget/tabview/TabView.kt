/*
 * Builds a form row from a name label, a middle label, an optional right-hand icon and an optional
 * required marker, all inflated from a fixed layout into this LinearLayout. The generated
 * constructors all reach the init block, which calls initViews once. initViews reads the same
 * TabView attribute set as DisplayTabView and applies each value, or its resource default, to the
 * child views. It then sets the marker, the icon and the white background before recycling the
 * array.
 */
package com.velmebex.widget.tabview

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.velmebex.express.courier.R

/**
 * A [LinearLayout] filled with a title and a middle content
 */
class TabView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private var nameTextColor: Int = 0
    private var middleTextColor: Int = 0

    private var nameTextSize: Float = 0.toFloat()
    private var middleTextSize: Float = 0.toFloat()

    private var nameText: String? = ""
    private var middleText: String? = ""

    private var rightImageVisible: Boolean = false
    private var rightImageRes: Int = 0

    lateinit var tvName: TextView
    lateinit var tvMiddle: TextView
    lateinit var ivRight: ImageView
    lateinit var mustFill: TextView

    /**
     * Kept below the property declarations because Kotlin runs initializers and init blocks in
     * source order; if it were moved above them, the field defaults would run afterwards and
     * overwrite what initViews read.
     */
    init {
        initViews(context, attrs, defStyleAttr)
    }

    private fun initViews(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) {
        val mInflater = LayoutInflater.from(context)
        mInflater.inflate(R.layout.app_tabview, this, true)
        tvName = this.findViewById<View>(R.id.tv_name) as TextView
        tvMiddle = this.findViewById<View>(R.id.tv_middle) as TextView
        ivRight = this.findViewById<View>(R.id.right_icon) as ImageView
        // The layout must provide all four ids; a missing one gives null and the cast throws.
        mustFill = this.findViewById<View>(R.id._must_fill) as TextView

        val a = context.obtainStyledAttributes(attrs, R.styleable.TabView)
        if (a != null) {

            // getString returns null for an absent attribute, which replaces the empty default;
            // the label then shows nothing.
            nameText = a.getString(R.styleable.TabView_nameText)
            middleText = a.getString(R.styleable.TabView_middleText)

            nameTextColor =
                a.getColor(R.styleable.TabView_nameTextColor, resources.getColor(R.color.color_3130))
            middleTextColor = a.getColor(R.styleable.TabView_middleTextColor, resources.getColor(R.color.color_666))

            nameTextSize =
                a.getDimensionPixelSize(R.styleable.TabView_nameTextSize, resources.getDimensionPixelSize(R.dimen.tabview_textsize)).toFloat()
            middleTextSize =
                a.getDimensionPixelSize(R.styleable.TabView_middleTextSize, resources.getDimensionPixelSize(R.dimen.tabview_textsize)).toFloat()

            rightImageVisible = a.getBoolean(R.styleable.TabView_rightImageVisible, false)
            // The required marker is hidden and takes no space unless mustFillVisible is true.
            mustFill.visibility = if (a.getBoolean(R.styleable.TabView_mustFillVisible, false)) View.VISIBLE else View.GONE

            // Falls back to the right drawable when tabRightImage is unset, even if the icon stays
            // hidden.
            rightImageRes = a.getResourceId(R.styleable.TabView_tabRightImage, R.drawable.right)

            tvName.setTextColor(nameTextColor)
            tvName.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameTextSize)
            tvName.text = nameText

            tvMiddle.setTextColor(middleTextColor)
            tvMiddle.setTextSize(TypedValue.COMPLEX_UNIT_PX, middleTextSize)
            tvMiddle.text = middleText

            ivRight.setImageDrawable(resources.getDrawable(rightImageRes))
            ivRight.visibility = if (rightImageVisible) View.VISIBLE else View.GONE

            val drawable = a.getDrawable(R.styleable.TabView_nameIcon)
            if (drawable != null) {
                tvName.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
                tvName.compoundDrawablePadding = resources.getDimension(R.dimen.view_margin_padding_10).toInt()
            }

            // Defaults to true, so a white background replaces any android:background set in XML
            // unless haveBackground is false.
            val haveBackground = a.getBoolean(R.styleable.TabView_haveBackground, true)
            if (haveBackground) {
                setBackgroundColor(Color.WHITE)
            }

            a.recycle()
        }
    }
}
