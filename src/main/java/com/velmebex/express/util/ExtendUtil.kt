/*
 * Adds helpers to BaseTabFragment subclasses: one shows a centred popup over a parent view without
 * dimming the background and runs a callback on dismissal, the other shows an Anko alert built
 * from an inflated layout.
 */
package com.velmebex.express.util

import android.app.AlertDialog
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import com.example.zhouwei.library.CustomPopWindow
import com.velmebex.core.fragment.BaseTabFragment
import org.jetbrains.anko.alert

fun <T : BaseTabFragment> T.popWindow(contentView: View, parentView: View, block: () -> Unit): CustomPopWindow {
    return CustomPopWindow.PopupWindowBuilder(contentView.context)
            .setView(contentView)
            .enableBackgroundDark(false)
            .setOnDissmissListener {
                block()
            }.create()
            .showAtLocation(parentView, Gravity.CENTER, 0, 0)
}

fun <T : BaseTabFragment> T.showSelfDialog(layoutId: Int) {
    requireActivity().apply {
        alert {
            // The listener makes the root view clickable, so taps inside it do not fall through;
            // the safe casts below enable back and outside-touch cancelling only when show()
            // returned an AlertDialog.
            customView = LayoutInflater.from(this@showSelfDialog.requireActivity() as Context).inflate(layoutId, null).also { v ->
                v.setOnClickListener(EmptyClickListener)
            }
        }?.show().apply {
            (this as? AlertDialog)?.setCancelable(true)
            (this as? AlertDialog)?.setCanceledOnTouchOutside(true)
        }
    }
}
