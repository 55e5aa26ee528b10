/*
 * Handles a click on the change-time button. A non-courier user gets a toast and the click stops
 * there. Otherwise, with a non-cancelable loading dialog shown, it asks the fragment whether the
 * current ticket's time may change. If yes, it opens the time picker; if not, it shows the
 * phone-call hint.
 */
package com.velmebex.express.pickup

import android.view.View
import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import com.velmebex.express.courier.R
import com.velmebex.express.pickup.timepicker.TimePickerDialog
import com.velmebex.express.user.UserDataServiceFileImpl
import com.velmebex.widget.dialog.LoadingDialog

/**
 * 点击修改时间按钮
 */
class ChangeTimeClickListener(
    private val fragment: BaseTaskDetailsFragment
) : View.OnClickListener {
    override fun onClick(v: View?) {

        // If userInfo is null, the courier check is skipped and the click goes on.
        UserDataServiceFileImpl.getInstance().userInfo?.let {
            if (!it.isCourier()) {
                Toast.makeText(
                    fragment.requireActivity(),
                    fragment.getString(R.string.please_contact_ms_deal_with),
                    Toast.LENGTH_SHORT
                ).show()
                return
            }
        }

        fragment.lifecycleScope.launchWhenCreated {
            val processingDialog = LoadingDialog(fragment._mActivity)
            processingDialog.setCancelable(false)
            processingDialog.show()
            // The finally block dismisses the loading dialog even if changeTimeEnable throws or
            // the coroutine is cancelled. A null ticket id throws at the !! here.
            val flag = try {
                fragment.changeTimeEnable(fragment.getCurrentTicketId()!!)
            } finally {
                processingDialog.dismiss()
            }
            if (flag) {
                TimePickerDialog(fragment._mActivity, ChangeTimeCallback(fragment))
            } else {
                fragment.changeTimehintDailePhone()
            }
        }
    }
}
