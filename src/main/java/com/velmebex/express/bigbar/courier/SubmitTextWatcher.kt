/*
 * Reruns the fragment's submit check, passing false, after every text change. The before-change
 * and on-change callbacks do nothing.
 */
package com.velmebex.express.bigbar.courier

import android.text.Editable
import android.text.TextWatcher

class SubmitTextWatcher(private val fragment: LabelOrderFragment) : TextWatcher {

    override fun afterTextChanged(s: Editable?) {
        fragment.judgeSubmit(false)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}
