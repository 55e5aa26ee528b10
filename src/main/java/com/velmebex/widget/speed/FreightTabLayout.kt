/*
 * A RelativeLayout compound view that inflates a fixed layout of six text views and a checkbox,
 * fills them from XML attributes, and hides any text view that ends up empty. The constructor runs
 * initViews once; it fills the labels, stores the protocol text, child text and color for later,
 * and styles the top-right label. Callers can then turn a sub-range of a text view into a tappable
 * span through setClickTextAndEvent. Both listener setters call setOnCheckedChangeListener on the
 * same checkbox, so each call replaces the listener set before it.
 */
package com.velmebex.widget.speed

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.RelativeLayout
import android.widget.TextView
import com.velmebex.express.courier.R

class FreightTabLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RelativeLayout(context, attrs, defStyleAttr) {

    private val mAttrs = attrs

    lateinit var mTvTop: TextView
    lateinit var mTvTopRight: TextView
    lateinit var mTvInfoOne: TextView
    lateinit var mTvInfoTwo: TextView
    lateinit var mTvInfoThree: TextView
    lateinit var mTvRight: TextView
    lateinit var mCheckBox: CheckBox

    private var mProtocolColor = 0
    private var mTopDetailBackVisible = false

    private var mFullText = ""
    private var mChildText = ""

    init {
        initViews()
    }

    /**
     * Checks only direct children of this layout and sets each one to GONE when its text is empty,
     * or VISIBLE otherwise.
     */
    private fun hideEmptyTextViews() {
        for (i in 0 until childCount) {
            val childAt = getChildAt(i)
            // CheckBox is itself a TextView, so it is excluded to stop an unlabeled checkbox from
            // being hidden.
            if (childAt is TextView && childAt !is CheckBox) {
                if (childAt.text.isEmpty()) {
                    childAt.visibility = View.GONE
                } else {
                    childAt.visibility = View.VISIBLE
                }
            }
        }
    }

    private fun initViews() {
        LayoutInflater.from(context).inflate(R.layout.layout_freight_tab, this, true)
        mTvTop = findViewById(R.id.v_layout_freight_tab_tv1)
        mTvTopRight = findViewById(R.id.v_layout_freight_tab_tv1_detail)
        mTvInfoOne = findViewById(R.id.v_layout_freight_tab_tv2)
        mTvInfoTwo = findViewById(R.id.v_layout_freight_tab_tv3)
        mTvInfoThree = findViewById(R.id.v_layout_freight_tab_tv4)
        mTvRight = findViewById(R.id.v_layout_freight_tab_tv5)
        mCheckBox = findViewById(R.id.v_layout_freight_tab_check)
        // A missing string attribute becomes "", which hideEmptyTextViews then treats as hidden.
        val tr = context.obtainStyledAttributes(mAttrs, R.styleable.FreightTabLayout)
        if (tr != null) {
            mTvTop.text = tr.getString(R.styleable.FreightTabLayout_fa_text_top) ?: ""
            if (tr.getBoolean(R.styleable.FreightTabLayout_fa_text_top_style_is_bold, false)) {
                mTvTop.typeface = Typeface.DEFAULT_BOLD
            }
            mTvTopRight.text = tr.getString(R.styleable.FreightTabLayout_fa_text_top_detail) ?: ""
            mTopDetailBackVisible = tr.getBoolean(R.styleable.FreightTabLayout_fa_text_top_detail_back_visible, false)
            mTvInfoOne.text = tr.getString(R.styleable.FreightTabLayout_fa_text_info_one) ?: ""
            mTvInfoTwo.text = tr.getString(R.styleable.FreightTabLayout_fa_text_info_two) ?: ""
            mTvInfoThree.text = tr.getString(R.styleable.FreightTabLayout_fa_text_info_three) ?: ""
            mTvRight.text = tr.getString(R.styleable.FreightTabLayout_fa_text_info_right) ?: ""
            // A default of 0 means no color was given; updateDrawState then keeps the span's
            // default link color.
            mProtocolColor = tr.getColor(R.styleable.FreightTabLayout_fa_protocol_child_text_color, 0x00000000)
            mFullText = tr.getString(R.styleable.FreightTabLayout_fa_protocol_full_text) ?: ""
            mChildText = tr.getString(R.styleable.FreightTabLayout_fa_protocol_child_text) ?: ""

            hideEmptyTextViews()
        }
        tr.recycle()

        // Runs whether or not any attributes were read, so the top-right label always gets one of
        // the two styles.
        if (mTopDetailBackVisible) {
            mTvTopRight.background = resources.getDrawable(R.drawable.bg_speed_top_right)
            mTvTopRight.setTextColor(Color.WHITE)
        } else {
            mTvTopRight.background = null
            mTvTopRight.setTextColor(Color.BLACK)
        }
    }

    fun isChecked() = mCheckBox.isChecked

    fun setCheck(check: Boolean) {
        mCheckBox.isChecked = check
    }

    fun setClickText(tv: TextView) {

        setClickTextAndEvent(tv, mFullText, mChildText, null)
    }

    fun setClickTextAndEvent(tv: TextView, fullStr: String, childStr: String, callback: (() -> Unit)?) {
        val span = SpannableString(fullStr)
        span.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                if (callback != null) {
                    callback()
                }
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // Zero is the "unset" value from the attribute default, so the paint's link color
                // from super is left in place.
                if (mProtocolColor != 0) {
                    ds.color = mProtocolColor
                }
                ds.isUnderlineText = false
            }
        }, fullStr.indexOf(childStr), fullStr.indexOf(childStr) + childStr.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        tv.text = span
        tv.highlightColor = Color.WHITE
        // ClickableSpan only receives taps when the TextView uses LinkMovementMethod.
        tv.movementMethod = LinkMovementMethod.getInstance()

        // The text view may be one of this layout's children, so visibility is recomputed after
        // its text changes.
        hideEmptyTextViews()
    }

    fun setClickTextAndEvent(tv: TextView, callback: () -> Unit) {
        setClickTextAndEvent(tv, mFullText, mChildText, callback)
    }

    /**
     * The second argument lets the listener tell a change made while the user is pressing the box
     * from one made through setCheck, where the box is normally not pressed.
     */
    fun setOnCheckedAndPressedListener(listener: (Boolean, Boolean) -> Unit) {
        mCheckBox.setOnCheckedChangeListener { buttonView, isChecked ->
            listener(isChecked, buttonView.isPressed)
        }
    }

    fun setOnCheckedListener(listener: (Boolean) -> Unit) {
        mCheckBox.setOnCheckedChangeListener { _, isChecked ->
            listener(isChecked)
        }
    }

    /**
     * A null or empty value hides the right label, and the text is still assigned.
     */
    fun setRightText(text: String?) {
        mTvRight.visibility = if (text == null || text.isEmpty()) View.GONE else View.VISIBLE
        mTvRight.text = text
    }

}
