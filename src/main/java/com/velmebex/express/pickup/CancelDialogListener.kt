package com.velmebex.express.pickup

import android.content.DialogInterface

/**
 * Cancelling the phone-exists dialog of the pickup mark screen leaves no mark chosen.
 */
internal class CancelDialogListener(private val setup: PhoneExistDialogSetup) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        setup.fragment.clearChoose()
    }
}
