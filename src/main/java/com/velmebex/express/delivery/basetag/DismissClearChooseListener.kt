/*
 * Dialog callback that clears the fragment's choice for any dialog passed in.
 */
package com.velmebex.express.delivery.basetag

import android.content.DialogInterface

class DismissClearChooseListener(private val fragment: BaseTagFragment) : (DialogInterface) -> Unit {

    override fun invoke(dialog: DialogInterface) {
        fragment.clearChoose()
    }
}
