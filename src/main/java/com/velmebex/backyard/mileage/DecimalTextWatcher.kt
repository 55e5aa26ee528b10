package com.velmebex.backyard.mileage

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * Watches a mileage input (whose decimals DecimalDigitsFilter limits) and hands the new text to
 * [onChanged] after every change.
 */
class DecimalTextWatcher(private val editText: EditText, private val onChanged: (String) -> Unit) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        onChanged(editText.text.toString())
    }
}
