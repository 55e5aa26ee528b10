/*
 * Suspending check run when a tag is clicked. It shows a loading dialog that can't be cancelled
 * while phoneNotExist checks the recent pno against mDstPhone, then picks a follow-up dialog from
 * the three-way result.
 */
package com.velmebex.express.delivery

import com.velmebex.core.app.R
import com.velmebex.express.configuration.data.ConfigItem
import com.velmebex.widget.dialog.LoadingDialog

class TagClickPhoneCheck(
    private val fragment: DeliveryTagFragment,
    private val mark: ConfigItem,
) {

    suspend operator fun invoke() {
        val progressDialog = LoadingDialog(fragment.requireActivity())
        progressDialog.setCancelable(false)
        progressDialog.show()
        with(fragment) {
            // The finally block dismisses the loader even if the check throws; the exception still
            // propagates, so no follow-up dialog appears.
            val notAllowTip = try {
                phoneNotExist(mDeliveryData.recent_pno, mDstPhone)
            } finally {
                progressDialog.dismiss()
            }
            // True and false both go to phoneExistDialog with different messages and flags, while
            // null goes to hintDailePhone with an extra warning string.
            when (notAllowTip) {
                true -> {
                    val message = getString(R.string.custmerPhoneNumEmptyExistRecondHint)
                    phoneExistDialog(mark, message, true)
                }
                false -> {
                    val message = getString(R.string.custmerPhoneNumEmptyNoExistTagHint)
                    phoneExistDialog(mark, message, false)
                }
                null -> {
                    val message = getString(R.string.tag_second_empty_phone_confirm_tips)
                    hintDailePhone(mark, message, getString(R.string.if_tricks_will_be_punished))
                }
            }
        }
    }
}
