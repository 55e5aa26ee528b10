/*
 * Handles a click on the transfer button. A non-courier user gets a toast and the click stops
 * there. If the pickup has a transfer_timeout_at, it shows a non-cancelable dialog stating that
 * deadline, and TransferDialogListener handles its buttons. Without a deadline, it opens
 * TransferOderChoseFragment directly, with the task id under "task_id".
 */
package com.velmebex.express.pickup

import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.velmebex.express.courier.R
import com.velmebex.express.user.UserDataServiceFileImpl
import com.velmebex.widget.dialog.HintDialog

import java.text.SimpleDateFormat
import java.util.Date

/**
 * 转交按钮 点击事件的处理
 */
class TransferClickListener(
    /**
     * fragment
     */
    val fragment: BaseTaskDetailsFragment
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

        // pickupData must be non-null from here on, or the !! throws.
        if (fragment.pickupData!!.transfer_timeout_at != null) {
            val dialog = HintDialog(fragment._mActivity)
            val sdf = SimpleDateFormat("dd/MM/yyyy HH:mm")
            // transfer_timeout_at is treated as seconds and multiplied by 1000 for Date. For
            // example, 1700000000 becomes 1700000000000 ms. It is then formatted day first, in the
            // device's default locale and time zone.
            val time = sdf.format(Date(fragment.pickupData!!.transfer_timeout_at!!.toLong() * 1000))
            // The message is parsed as HTML: the first text, then the deadline, then a line break
            // and the contact reminder inside a font color tag.
            dialog.hintView.findViewById<TextView>(com.velmebex.express.update.R.id.hint_message).text = Html.fromHtml(
                fragment.getString(R.string.if_cannot_be_collected_in_time_must_be_transfer) + time +
                    " <br>" + "<font color='#Fe0000'>" + fragment.getString(R.string.please_contact_before_transfer) + "</font>"
            )
            // The left button is confirm and the right is cancel, matching leftClick and
            // rightClick in TransferDialogListener.
            val left = fragment.getString(com.velmebex.express.update.R.string.confirm)
            val right = fragment.getString(com.velmebex.express.update.R.string.cancel)
            dialog.setButtonMessage(left, right)
            dialog.setListener(TransferDialogListener(dialog, this))
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()
        } else {
            val transferFragment = TransferOderChoseFragment()
            val bundle = Bundle()
            bundle.putInt("task_id", fragment.pickupData!!.id)
            transferFragment.arguments = bundle
            fragment.start(transferFragment)
        }
    }
}
