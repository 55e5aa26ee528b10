/*
 * Keeps an EditText's text within a digit budget: at most integerLimit characters before the
 * decimal point and decimalLimit after it. After each edit, afterTextChanged checks the whole text
 * and deletes one character, usually the one just before the cursor. Changing the Editable runs
 * the watchers again, so trimming repeats until the text fits.
 */
package com.velmebex.widget.input

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * 小数输入监听过滤器，整数位和小数位有限制
 * @param editText 添加监听的EditText
 */
class DecimalInputWatcher(val editText: EditText, private val integerLimit: Int, private val decimalLimit: Int) :
    TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }


    override fun afterTextChanged(s: Editable?) {
        if (s != null)
            trimInvalidInput(s, editText)
    }

    /**
     * With integerLimit 3, "1234.5" has its point at index 4, which is above 3, so the character
     * before the cursor is removed. With decimalLimit 2, "1.234" has 5 - 1 - 1 = 3 decimals and is
     * trimmed.
     */
    private fun trimInvalidInput(s: Editable, text: EditText) {
        //判断整数位数
        val inputString = s.toString()
        val indexOfPoint = inputString.indexOf(".")
        val cursorPos = text.selectionStart
        if (indexOfPoint < 0) {
            if (inputString.length <= integerLimit) {
                return
            } else if (cursorPos == 0) {
                s.delete(0, 1)
            } else {
                s.delete(cursorPos - 1, cursorPos)
            }
        } else if (indexOfPoint > integerLimit) {
            if (cursorPos == 0) {
                s.delete(0, 1)
            } else {
                s.delete(cursorPos - 1, cursorPos)
            }
        } else {
            val decimalLength = inputString.length - indexOfPoint - 1
            if (decimalLength > decimalLimit) {
                // In the decimal case, a cursor at the start removes the last character rather
                // than the first.
                if (cursorPos == 0) {
                    s.delete(inputString.length - 1, inputString.length)
                } else {
                    s.delete(cursorPos - 1, cursorPos)
                }
            }
        }
    }
}
