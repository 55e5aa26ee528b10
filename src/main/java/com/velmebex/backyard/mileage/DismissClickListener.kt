/*
 * Handles a tap on the close button with the steps CountdownTask takes at zero: dismiss the
 * dialog, cancel the countdown timer, post a refresh and open VehicleInfoFragment if change-car is
 * checked.
 */
package com.velmebex.backyard.mileage

import android.view.View
import android.widget.CheckBox
import com.velmebex.backyard.attendance.R.id as ViewIds
import com.velmebex.backyard.ui.vehicle.VehicleInfoFragment

internal class DismissClickListener(
        val dialog: SuccessDialogBuilder
) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.successDialog.element?.dismiss()
        dialog.fragment.dialogTimer?.cancel()
        dialog.fragment._mActivity.runOnUiThread(RefreshRunnable(this))
        dialog.fragment.view?.findViewById<CheckBox?>(ViewIds._change_car)?.takeIf { it.isChecked }?.let {
            dialog.fragment.start(VehicleInfoFragment())
        }
    }
}
