/*
 * Keeps an EditText limited to ASCII letters, digits and underscore: when the whole text stops
 * matching, its last character is removed and the cursor moves to the end.
 */
package com.velmebex.widget.input

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import java.util.regex.Pattern

class WordCharInputWatcher(private val editText: EditText) : TextWatcher {

    override fun afterTextChanged(s: Editable?) {
        if (s.isNullOrEmpty()) {
            return
        }
        val pattern = Pattern.compile("^\\w+\$")
        val matcher = pattern.matcher(s)
        if (!matcher.matches()) {
            // setText runs this watcher again, so trimming repeats until the text matches or is
            // empty.
            editText.setText(s.subSequence(0, s.length - 1))
            editText.setSelection(editText.length())
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}
