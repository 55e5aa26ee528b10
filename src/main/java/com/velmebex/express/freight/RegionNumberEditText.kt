/*
 * An EditText for integers that limits what is typed to a range set by setRegion. The watcher
 * added by setTextWatcher does the checking. onTextChanged replaces values above the maximum with
 * the last accepted one and shows a toast, and raises values below the minimum to that minimum.
 * afterTextChanged then strips a leading zero and passes the text on to the listener.
 */
package com.velmebex.express.freight

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.widget.Toast
import androidx.appcompat.widget.AppCompatEditText
import com.velmebex.express.courier.R

class RegionNumberEditText : AppCompatEditText {
    private var maxNum: Int=0
    private var minNum: Int=0
    /**
     * The last accepted value, which is restored when the input goes over the maximum. It starts
     * at 0.
     */
    var maxLast: Int=0

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Passing -1 for either bound turns clamping off. Both bounds start at 0 until this method is
     * called.
     */
    fun setRegion(maxNum: Int, minNum: Int) {
        inputType = InputType.TYPE_CLASS_NUMBER
        this.maxNum = maxNum
        this.minNum = minNum
    }

    /**
     * Each call adds one more watcher, and none are removed.
     */
    fun setTextWatcher(listener: ((s: String) -> Unit)?) {
        addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                val temp = editable.toString()
                // Editing the Editable runs the watchers again, so "007" becomes "07" and then
                // "7". A lone "0" is kept.
                if ((editable.toString().length > 1) && (temp.startsWith("0"))) {
                    // 删除开头的"0"字符
                    editable.replace(0, 1, "")
                }
                listener?.invoke(editable.toString())
            }

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {
                var temp = text.toString()

                if (start >= 0 && minNum != -1 && maxNum != -1) {
                    if (temp.isNotEmpty()) {
                        try {
                            // Non-numeric text throws here, and the text is left as typed.
                            val num = temp.toBigInteger()
                            if (num > maxNum.toBigInteger()) {
                                // With a maximum of 50000 and 12000 last accepted, typing "120000"
                                // puts "12000" back and shows the toast.
                                temp = maxLast.toString()
                                setText(temp)
                                val s = String.format(context.getString(R.string.declared_value_cannot_exceed_50000), maxNum)
                                val toast = Toast.makeText(context,
                                        s, Toast.LENGTH_SHORT)
                                toast.show()
                            } else if (num < minNum.toBigInteger()) {
                                // With a minimum of 10, typing "5" becomes "10", and no toast is
                                // shown.
                                temp = minNum.toString()
                                setText(temp)
                            }
                            // The value is in range at this point, so parseInt fits in an Int, and
                            // maxLast records it.
                            setSelection(temp.length)
                            maxLast = Integer.parseInt(temp)
                        } catch (e: NumberFormatException) {
                        }
                    }
                }
            }
        })
    }
}
