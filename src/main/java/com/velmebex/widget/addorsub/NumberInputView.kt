/*
 * A counter widget that inflates a layout with minus and add buttons around an EditText. The
 * buttons step the value within minNumber..maxNumber. A TextWatcher rewrites the text into a plain
 * integer clamped to maxNumber, then reports it to mNumberChangeListener. Each setText inside the
 * watcher re-enters afterTextChanged, so one edit can notify the listener more than once.
 * inputNumber reads and writes the same EditText.
 */
package com.velmebex.widget.addorsub

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.velmebex.common.res.R

class NumberInputView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {
    /**
     * Upper bound applied by the add button and the watcher. setMaxNUmber changes it; nothing here
     * changes minNumber.
     */
    private var maxNumber = 9999
    private var minNumber = 0
    var mNumberChangeListener: NumberChangeListener? = null

    init {
        // Inflation must run first: both setup methods look up child views that exist only after
        // this call.
        LayoutInflater.from(context).inflate(R.layout.number_input_view_layout, this, true)
        setupValueInput()
        setupButtons()
    }

    interface NumberChangeListener {
        fun changeDate(number: Int)
    }

    private fun setupButtons() {
        findViewById<TextView>(R.id.controllerMinus).setOnClickListener(object : OnClickListener {
                override fun onClick(v: View) {
                    // Text that does not parse becomes "0". At minNumber the value stays put;
                    // otherwise 5 becomes 4.
                    findViewById<EditText>(R.id.valueInput).setText(if (isNumber()) {
                            if (inputNumber == minNumber) {
                                "$minNumber"
                            } else {
                                "${inputNumber - 1}"
                            }
                        } else {
                            "0"
                        })
                    findViewById<EditText>(R.id.valueInput).setSelection(findViewById<EditText>(R.id.valueInput ).getText().length) //光标位置移动到末尾
                }
            })

        findViewById<TextView>(R.id.controllerAdd).setOnClickListener(object : OnClickListener {
                override fun onClick(v: View) {
                    findViewById<EditText>(R.id.valueInput).setText(if (isNumber()) {
                            // At or above maxNumber the value is pinned there, so with 9999 the
                            // text stays "9999".
                            if (inputNumber >= maxNumber) {
                                "$maxNumber"
                            } else {
                                "${inputNumber + 1}"
                            }
                        } else {
                            "0"
                        })
                    findViewById<EditText>(R.id.valueInput).setSelection(findViewById<EditText>(R.id.valueInput).getText().length) //光标位置移动到末尾
                }
            })
    }

    private fun setupValueInput() {
        findViewById<EditText>(R.id.valueInput).apply {
            // 设置整数部分最多7位，小数部分最多2位的过滤器
            val digitsFilter = DecimalInputFilter(2) // 设置小数部分最大为2位
            // This replaces any filters from the layout. Text with a separator, such as "1.5",
            // still fails toInt, so the watcher resets it to "0".
            filters = arrayOf<InputFilter>(digitsFilter)

            // 添加文本变化监听器，确保输入的数值不超过最大值
            addTextChangedListener(object : TextWatcher {


                // This holds the value before the edit (0 when it does not parse), for the
                // leading-zero check below.
                var before = 0

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    before = if (!s.isNullOrEmpty() && isNumber()) s.toString().toInt() else 0
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(editable: Editable?) {
                    // There is no return here, so after the re-entrant call this pass goes on with
                    // the new "0".
                    if (editable == null || editable.isEmpty()) {
                        findViewById<EditText>(R.id.valueInput).setText("0")
                    }

                    if (!isNumber()) {
                        findViewById<EditText>(R.id.valueInput).setText("0")
                        return
                    } else if (inputNumber > maxNumber) {
                        findViewById<EditText>(R.id.valueInput).setText("$maxNumber")
                    } else if (inputNumber == 0 && "0{2}".toRegex().matches(findViewById<EditText>(R.id.valueInput).getText())) {
                        findViewById<EditText>(R.id.valueInput).setText("0")
                    } else if (before == 0 && editable!!.length > 1) {
                        findViewById<EditText>(R.id.valueInput).setText("$inputNumber")
                    }

                    findViewById<EditText>(R.id.valueInput).setSelection(findViewById<EditText>(R.id.valueInput).getText().length)
                    // The listener receives the text after normalization, parsed again.
                    mNumberChangeListener?.changeDate(findViewById<EditText>(R.id.valueInput).getText().toString().toInt())
                }
            })
        }
    }

    /**
     * The getter gives 0 for text that does not parse. The setter goes through the watcher, so
     * values above maxNumber are clamped and the listener is notified.
     */
    var inputNumber: Int
        get() = if (isNumber()) findViewById<EditText>(R.id.valueInput).text.toString().toInt() else 0
        set(number) {
            findViewById<EditText>(R.id.valueInput).setText("$number")
            findViewById<EditText>(R.id.valueInput).setSelection(findViewById<EditText>(R.id.valueInput).getText().length)
        }

    /**
     * The text counts as a number only if Int parsing succeeds.
     */
    fun isNumber(): Boolean = try {
        findViewById<EditText>(R.id.valueInput).text.toString().toInt()
        true
    } catch (nfe: NumberFormatException) {
        false
    }

    /**
     * Only later edits are clamped; the current text is not re-checked.
     */
    fun setMaxNUmber(max: Int) {
        maxNumber = max
    }

    fun setNumberChangeListener(listener: NumberChangeListener) {
        mNumberChangeListener = listener
    }
}
