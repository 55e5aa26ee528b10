/*
 * Builds the home-page title bar by repeating the TitleBar inflation and attribute handling for
 * app_titlebar_homepage. It adds a left image with its own resource, visibility and optional
 * background colour. It reads the same TitleBar styleable, so the left-image attributes live there
 * too. Setup runs once in the constructor, after which the getters expose the child views and
 * setOnclick wires only the back view.
 */
package com.velmebex.widget.titlebar

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.AttrRes
import com.velmebex.express.courier.R

class TitleBarHomepage @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, @AttrRes defStyleAttr: Int = 0):FrameLayout(context, attrs, defStyleAttr) {

    private var titleText: String? = null
    private var backText: String? = null
    private var rightText: String? = null
    private var titleTextColor: Int = 0
    private var rightTextColor: Int = 0
    private var backVisible: Boolean = false
    private var rightVisible: Boolean = false
    private var rightImageVisible: Boolean = false
    /**
     * Right image drawable id, with -1 meaning none. Unlike in TitleBar it is private, so only XML
     * can set it.
     */
    private var rightImageRes = -1

    /**
     * The left image follows the right image's rule: it shows only when leftImageVisible is true
     * and leftImageRes is not -1.
     */
    private var leftImageVisible: Boolean = false
    private var leftImageRes = -1
    /**
     * Applied only when leftImageBackgroundSet is true; otherwise the left image keeps its layout background.
     */
    private var leftImageBackground = -1
    private var leftImageBackgroundSet = false

    private lateinit var mTvTitle: TextView

    private lateinit var mTvRight: TextView

    private lateinit var mBack: TextView

    private lateinit var mImageRight: ImageView

    private lateinit var mImageLeft: ImageView

    val tvTitle: TextView
        get() = mTvTitle

    val tvRight: TextView
        get() = mTvRight

    val back: TextView
        get() = mBack

    val imageRight: ImageView
        get() = mImageRight

    val imageLeft: ImageView
        get() = mImageLeft

    init {
        init(context, attrs)
    }

    private fun init(context: Context, attrs: AttributeSet?) {
        val mInflater = LayoutInflater.from(context)
        // Inflates app_titlebar_homepage with attachToRoot true, so the children below, including
        // iv_left, sit directly in this FrameLayout.
        mInflater.inflate(R.layout.app_titlebar_homepage, this, true)

        mTvTitle = findViewById<View>(R.id.tv_title) as TextView
        mTvRight = findViewById<View>(R.id.tv_right) as TextView
        mBack = findViewById<View>(R.id.iv_back) as TextView
        mImageRight = findViewById<View>(R.id.iv_right) as ImageView
        mImageLeft = findViewById<View>(R.id.iv_left) as ImageView

        // With null attrs each field keeps its default, so every optional part stays hidden and
        // the left background is left untouched.
        val array = context.obtainStyledAttributes(attrs, R.styleable.TitleBar)
        if (array != null) {
            try {
                titleText = array.getString(R.styleable.TitleBar_titleText)
                backText = array.getString(R.styleable.TitleBar_backText)
                rightText = array.getString(R.styleable.TitleBar_rightText)
                rightVisible = array.getBoolean(R.styleable.TitleBar_rightVisibility, false)
                backVisible = array.getBoolean(R.styleable.TitleBar_backVisibility, false)
                // Text colours fall back to color_3130 when the attribute is absent.
                rightTextColor = array.getColor(R.styleable.TitleBar_rightTextColor,
                        this.resources.getColor(R.color.color_3130))
                titleTextColor = array.getColor(R.styleable.TitleBar_titleTextColor,
                        this.resources.getColor(R.color.color_3130))
                rightImageRes = array.getResourceId(R.styleable.TitleBar_rightImage, -1)
                rightImageVisible = array.getBoolean(R.styleable.TitleBar_rightImageVisibility, false)

                leftImageRes = array.getResourceId(R.styleable.TitleBar_leftImage, -1)
                // hasValue is needed because the fallback -1, read as a colour, is opaque white
                // (0xFFFFFFFF). The colour alone therefore cannot tell an absent attribute from an
                // explicit white.
                leftImageBackgroundSet = array.hasValue(R.styleable.TitleBar_leftImageBackGround)
                leftImageBackground = array.getColor(R.styleable.TitleBar_leftImageBackGround, -1)
                leftImageVisible = array.getBoolean(R.styleable.TitleBar_leftImageVisibility, false)
            } finally {
                array.recycle()
            }
        }
        // Back text is set even when null, which clears the layout's text.
        mBack.text = backText
        // Title and right text, with their colours, apply only when the string is non-empty.
        if (titleText != null && titleText!!.isNotEmpty()) {
            mTvTitle.text = titleText
            mTvTitle.setTextColor(titleTextColor)
        }
        if (rightText != null && rightText!!.isNotEmpty()) {
            mTvRight.text = rightText
            mTvRight.setTextColor(rightTextColor)
        }
        if (rightVisible) {
            mTvRight.visibility = View.VISIBLE
        } else {
            mTvRight.visibility = View.GONE
        }
        if (backVisible) {
            mBack.visibility = View.VISIBLE
        } else {
            mBack.visibility = View.GONE
        }
        if (rightImageVisible) {
            if (rightImageRes != -1) {
                mImageRight.setImageResource(rightImageRes)
                mImageRight.visibility = View.VISIBLE
            } else {
                mImageRight.visibility = View.GONE
            }
        } else {
            mImageRight.visibility = View.GONE
        }

        // For example, leftImageVisibility true with no leftImage yields GONE, and leftImage
        // without the flag also stays GONE.
        if (leftImageVisible) {
            if (leftImageRes != -1) {
                mImageLeft.setImageResource(leftImageRes)
                mImageLeft.visibility = View.VISIBLE
            } else {
                mImageLeft.visibility = View.GONE
            }
        } else {
            mImageLeft.visibility = View.GONE
        }
        // The background is applied independently of visibility, so it is set even on a GONE left
        // image.
        if (leftImageBackgroundSet) {
            mImageLeft.setBackgroundColor(leftImageBackground)
        }
    }

    /**
     * Only the back view gets the listener, and null is ignored rather than clearing it.
     */
    fun setOnclick(onclickListener: View.OnClickListener?) {
        if (onclickListener != null) {
            mBack.setOnClickListener(onclickListener)
        }
    }
}
