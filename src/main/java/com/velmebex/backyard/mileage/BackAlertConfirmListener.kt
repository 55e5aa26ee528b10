package com.velmebex.backyard.mileage

import android.content.DialogInterface

/**
 * Handles the back alert's confirm click and takes no further action.
 */
object BackAlertConfirmListener :  (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {

    }

}
