/*
 * When the attached view is clicked, shows a dialog with cancel and confirm labels asking the user
 * to confirm that everything has been scanned. Only ScanConfirmButtonListener's rightClick goes on
 * to the signer screen.
 */
package com.velmebex.express.driveout

import android.view.View
import com.velmebex.express.courier.R
import com.velmebex.widget.dialog.HintDialog

internal class ScanConfirmClickListener(screen: OpenCarScanFragment) : View.OnClickListener {
    private val screen: OpenCarScanFragment
    override fun onClick(v: View) {
        val mActivity = screen.requireActivity()
        val confirmDialog = HintDialog(mActivity)
        confirmDialog.setMessage(screen.getString(R.string.please_confirm_scan_all_tips))
        confirmDialog.setButtonMessage(
            screen.getString(com.velmebex.express.update.R.string.cancel),
            screen.getString(com.velmebex.express.update.R.string.confirm)
        )
        confirmDialog.setListener(ScanConfirmButtonListener(screen))
        confirmDialog.show()
    }

    init {
        this.screen = screen
    }
}
