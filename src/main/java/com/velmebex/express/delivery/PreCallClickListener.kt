/*
 * Decides what a tap on a TextView does, based on the host DeliveryActivity's delivery data. With
 * pre-call on, it fetches a coded contact result behind a non-cancelable loading dialog. The code
 * then leads to signing, a redial or a confirmation dialog. With only the delivery-contact flag
 * on, a boolean result picks signing or confirmation. Otherwise the tap goes straight to signing.
 */
package com.velmebex.express.delivery

import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import com.velmebex.core.resources.R
import com.velmebex.widget.dialog.LoadingDialog

// 点击
internal class PreCallClickListener(val fragment: DeliveryFragment) : (TextView) -> Unit {
    override fun invoke(it: TextView) {
        // Pre-call wins over the delivery-contact flag. If the host is not a DeliveryActivity or
        // has no data, both checks fail and signing opens directly.
        if ((fragment.requireActivity() as? DeliveryActivity)?.mDeliveryData?.pre_call_switch == true) {
            // 预呼
            fragment.lifecycleScope.launchWhenCreated {
                val dialog = LoadingDialog(fragment.requireActivity()).apply {
                    setCancelable(false)
                    show()
                }
                val result = fragment.getDeliveryPhoneContactDetail(
                    (fragment.requireActivity() as DeliveryActivity).mDeliveryData!!.recent_pno,
                    (fragment.requireActivity() as DeliveryActivity).mDeliveryData!!.dst_phone
                )
                dialog.dismiss()
                // Any other code, such as 4, only closes the dialog and does nothing more.
                when (result) {
                    0 -> {
                        fragment.toSignerFragment()
                    }
                    -1 -> {
                        // 无通话记录
                        fragment.dailePhone(fragment.getString(R.string.no_call_message))
                    }
                    1 -> {
                        fragment.showVoteToConfirmDialog(fragment.getString(R.string.dial_less_six))
                    }
                    2 -> {
                        fragment.showVoteToConfirmDialog(fragment.getString(R.string.diabolo_more_ten))
                    }
                    3 -> {
                        fragment.dailePhone(fragment.getString(R.string.diabolo_less_ten))
                    }
                }
            }
        } else if ((fragment.requireActivity() as? DeliveryActivity)?.mDeliveryData?.delivery_contact_flag == true) {
            // 派件联系开关是否打开
            fragment.lifecycleScope.launchWhenCreated {
                val dialog = LoadingDialog(fragment.requireActivity()).apply {
                    setCancelable(false)
                    show()
                }
                val result = fragment.getDeliveryPhoneContact((fragment.requireActivity() as DeliveryActivity).mDeliveryData!!.recent_pno)
                dialog.dismiss()
                // True goes to signing, and false asks for confirmation with the no-call message.
                if (result) {
                    fragment.toSignerFragment()
                } else {
                    fragment.showVoteToConfirmDialog(fragment.getString(R.string.no_call_message))
                }
            }
        } else {
            fragment.toSignerFragment()
        }
    }
}
