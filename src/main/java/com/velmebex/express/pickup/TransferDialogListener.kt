/*
 * Button listener for the transfer deadline dialog. Confirm (left) opens TransferOderChoseFragment
 * with the task id under "task_id", the same as the no-deadline path. Both buttons dismiss the
 * dialog.
 */
package com.velmebex.express.pickup

import android.os.Bundle

import com.velmebex.widget.dialog.HintDialog
import com.velmebex.widget.dialog.HintDialog.ButtonClickListener

/**
 * 转交的提示dialog的处理
 */
class TransferDialogListener(
    private val dialog: HintDialog,

    private val clickListener: TransferClickListener
) : ButtonClickListener {

    override fun leftClick() {
        val transferFragment = TransferOderChoseFragment()
        val bundle = Bundle()
        bundle.putInt("task_id", clickListener.fragment.pickupData!!.id)
        transferFragment.arguments = bundle
        clickListener.fragment.start(transferFragment)
        dialog.dismiss()
    }

    override fun rightClick() {
        dialog.dismiss()
    }
}
