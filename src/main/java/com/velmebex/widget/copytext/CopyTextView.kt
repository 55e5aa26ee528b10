/*
 * Compound view that inflates a text line beside a tappable image area and styles them from
 * velmeBexCopyText XML attributes. Every constructor funnels into the three-argument one, which
 * stores the attributes before initViews reads them to set text, size, color and image. Callers
 * then read or replace the text through the text property and attach a tap action with
 * setCopyCallback.
 */
package com.velmebex.widget.copytext

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.velmebex.express.courier.R

/**
 *整理Copy文本组件
 */
class CopyTextView : ConstraintLayout {
    lateinit var mMainText: TextView
    lateinit var mImageView: ImageView
    lateinit var mImageViewLayout: RelativeLayout
    /**
     * Kept only so initViews can read the XML attributes; it is null when the view is built from
     * code, and then every attribute takes its default.
     */
    private val attributeSet: AttributeSet?

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        this.attributeSet = attrs;
        initViews()
    }

    private fun initViews() {
        LayoutInflater.from(context)
            .inflate(R.layout.layout_copy_text, this, true)

        mMainText = findViewById(R.id.layout_copy_text_main)
        mImageView = findViewById(R.id.layout_copy_text_img)
        mImageViewLayout = findViewById(R.id.layout_copy_text_img_layout)

        context.obtainStyledAttributes(attributeSet, R.styleable.velmeBexCopyText).run {
            mMainText.text = getString(R.styleable.velmeBexCopyText_mainText) ?: ""
            // The size is read in pixels and applied with COMPLEX_UNIT_PX so it is not scaled a
            // second time; the mid_text dimension is the fallback.
            mMainText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getDimensionPixelSize(R.styleable.velmeBexCopyText_mainTextSize,
                    this@CopyTextView.resources.getDimensionPixelSize(R.dimen.mid_text))
                    .toFloat())
            mMainText.setTextColor(getColor(R.styleable.velmeBexCopyText_mainTextColor,
                this@CopyTextView.resources.getColor(R.color.color_000)))
            mImageView.setImageResource(getResourceId(R.styleable.velmeBexCopyText_copyImage,
                -1))
            recycle()
        }
    }

    var text: String
        get() = mMainText.text.toString()
        set(value) {
            mMainText.text = value
        }

    fun setCopyCallback(block: () -> Unit) {
        // Taps anywhere on the image's wrapping layout run block, and a later call replaces the
        // earlier listener.
        mImageViewLayout.setOnClickListener { block() }
    }
}
