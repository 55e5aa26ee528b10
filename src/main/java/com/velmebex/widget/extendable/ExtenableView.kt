/*
 * Inflates a fixed layout into itself and lets a check box collapse or expand its text view,
 * between the miniHeight attribute's height and the text's full wrapped height. Styled attributes
 * supply the HTML text, the two tip labels and that height. The layout's own selected flag records
 * whether it is open. A ConstraintSet cloned right after inflation is edited on each click and
 * reapplied inside a delayed transition, so the height change animates.
 */
package com.velmebex.widget.extendable

import android.content.Context
import android.os.Build
import android.text.Html
import android.transition.TransitionManager
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.velmebex.express.courier.R
import kotlin.jvm.JvmOverloads
import kotlin.properties.Delegates

@RequiresApi(Build.VERSION_CODES.KITKAT)
class ExtenableView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {
    private val constraintSet = ConstraintSet()
    /**
     * Delegates.notNull throws if read before assignment; initView sets it during construction,
     * before onFinishInflate or any click reads it.
     */
    private var resetHeight: Int by Delegates.notNull()
    private var closeString: String? = null
    private var openString: String? = null

    init {
        initView(attrs)
    }

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    fun initView(attrs: AttributeSet?) {
        val view = LayoutInflater.from(context).inflate(R.layout.extendable_view, this, true)
        // Cloned only once, after the children exist; each later applyTo writes back these
        // captured constraints together with the current height change.
        constraintSet.clone(this)
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.extendable)
        typedArray?.apply {
            try {
                val textView: TextView = view.findViewById(R.id._text)
                textView.text = Html.fromHtml(getString(R.styleable.extendable_extendable_text))
                closeString = getString(R.styleable.extendable_extendable_closed_text_tips)
                openString = getString(R.styleable.extendable_extendable_opened_text_tips)
                // Falls back to 0 when the attribute is missing.
                resetHeight = getDimensionPixelOffset(R.styleable.extendable_extendable_miniHeight, 0)
            } finally {
                recycle()
            }
        }
        findViewById<CheckBox>(R.id._tips).setOnClickListener(View.OnClickListener {
            // A true isSelected means expanded, so a click while expanded collapses, and a click
            // while collapsed expands.
            if (isSelected) {
                // Must run before applyTo so the constraint change animates instead of jumping.
                TransitionManager.beginDelayedTransition(this)
                constraintSet.constrainHeight(findViewById<TextView>(R.id._text).id, resetHeight)
                findViewById<CheckBox>(R.id._tips).text = closeString
                constraintSet.applyTo(this)
                this.isSelected = false
            } else {
                TransitionManager.beginDelayedTransition(this)
                constraintSet.constrainHeight(findViewById<TextView>(R.id._text).id, ViewGroup.LayoutParams.WRAP_CONTENT)
                findViewById<CheckBox>(R.id._tips).text = openString
                constraintSet.applyTo(this)
                this.isSelected = true
            }
        })
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Starts collapsed, with the same steps as the collapse branch but without a transition.
        constraintSet.constrainHeight(findViewById<TextView>(R.id._text).id, resetHeight)
        findViewById<CheckBox>(R.id._tips).text = closeString
        constraintSet.applyTo(this)
        this.isSelected = false
    }
}
