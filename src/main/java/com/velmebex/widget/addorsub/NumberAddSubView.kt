/*
 * A stepper widget. Two inflated buttons move an integer value down or up within
 * minValue..maxValue, and the text view is updated on every assignment to value. An optional
 * listener is told the new value after each successful step. Clicks at a bound change nothing and
 * do not notify the listener. XML attributes can seed the value and bounds, show an EditText in
 * place of the text view, and set backgrounds.
 */
package com.velmebex.widget.addorsub

import android.content.Context
import android.os.Build
import android.text.InputType
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.velmebex.express.courier.R

class NumberAddSubView : LinearLayout {

    /**
     * The setter writes to valueView, so it must not run before initView has found the views. The
     * default of 1 is a field initializer that skips the setter, so the text shows the layout's
     * own content until the first assignment.
     */
    var value: Int = 1
        set(value) {
            field = value
            valueView!!.text = (""+field.toString())
        }
    /**
     * With these defaults the range is 0..1.
     */
    var minValue: Int = 0
    var maxValue: Int = 1
    lateinit var view: View
    private lateinit var subButton: Button
    private lateinit var valueView: TextView
    private lateinit var addButton: Button


    private var listener: OnButtonClickListener? = null

    constructor(context: Context) : super(context) {
        initView(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initView(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initView(context, attrs)
    }

    private fun initView(context: Context, attrs: AttributeSet?) {
        view = inflate(context, R.layout.add_sub_number_view, this)
        subButton = view.findViewById<Button>(R.id.btn_sub)
        valueView = view.findViewById<TextView>(R.id.tv_value)
        addButton = view.findViewById<Button>(R.id.btn_add)

        subButton.setOnClickListener {
            // This check also stops the listener from firing when decrement would leave the value
            // unchanged.
            if (value > minValue) {
                decrement()
                if (listener != null) listener!!.onButtonSubClick(subButton, value)
            }
        }

        addButton.setOnClickListener {
            if (value < maxValue) {
                increment()
                if (listener != null) listener!!.onButtonAddClick(addButton, value)
            }
        }

        // Only positive attribute values replace the defaults. A minValue of -5 therefore leaves
        // minValue at 0. The value is not clamped to the bounds: value=5 with maxValue=3 stays 5,
        // and add does nothing until sub brings it below 3.
        if (attrs != null) {
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.NumberAddSubView)
            val initialValue = typedArray.getInt(R.styleable.NumberAddSubView_value, 0)
            if (initialValue > 0) value = initialValue
            val initialMinValue = typedArray.getInt(R.styleable.NumberAddSubView_minValue, 0)
            if (initialMinValue > 0) minValue = initialMinValue
            val initialMaxValue = typedArray.getInt(R.styleable.NumberAddSubView_maxValue, 0)
            if (initialMaxValue > 0) maxValue = initialMaxValue
            val input_decimals = typedArray.getBoolean(R.styleable.NumberAddSubView_input_decimals, false)
            val input_add = typedArray.getBoolean(R.styleable.NumberAddSubView_input_add, false)
            val inputNumber = view.findViewById<EditText>(R.id.inputNumber)

            inputNumber.visibility = if (input_add) View.VISIBLE else View.GONE
            valueView.visibility = if (input_add) View.GONE else View.VISIBLE
            // input_decimals only takes effect when input_add is also set.
            if (input_add && input_decimals) inputNumber.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            if (input_add && !input_decimals) inputNumber.inputType = InputType.TYPE_CLASS_NUMBER

            val backgroundDrawable = typedArray.getDrawable(R.styleable.NumberAddSubView_number_background)
            if (backgroundDrawable != null) {
                // View.setBackground exists only from API 16, so on older devices the drawable is
                // ignored.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    view.setBackground(backgroundDrawable)
                }
            }

            val subDrawable = typedArray.getDrawable(R.styleable.NumberAddSubView_sub_background)
            if (subDrawable != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    subButton.setBackground(subDrawable)
                }
            }

            val addDrawable = typedArray.getDrawable(R.styleable.NumberAddSubView_add_background)
            if (addDrawable != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    addButton.setBackground(addDrawable)
                }
            }
            // Returns the TypedArray to the system pool. Every drawable and flag is read before
            // this call.
            typedArray.recycle()
        }
    }

    /**
     * decrement and increment re-check their bound, so they stay within range no matter who calls
     * them.
     */
    private fun decrement() {
        if (value > minValue) value--
    }

    private fun increment() {
        if (value < maxValue) value++
    }

    fun setOnButtonClickListener(listener: OnButtonClickListener) {
        this.listener = listener
    }

    interface OnButtonClickListener {
        fun onButtonSubClick(view: View, value: Int)

        fun onButtonAddClick(view: View, value: Int)
    }
}
