/*
 * Text-change callback for an editable field; it ignores the text.
 */
package com.velmebex.backyard.mileage

import android.text.Editable

object OffWorkEditableListener : (Editable?) -> Unit {
    override fun invoke(editable: Editable?) {

    }
}
