/*
 * Default limits for InputNumberView: a ceiling of 200000000, and any input is accepted.
 */
package com.velmebex.widget.input

import com.velmebex.widget.input.InputNumberView.InputValidator

object DefaultInputValidator : InputValidator {

    override fun maxValue(): Long {
        return 200000000
    }
}
