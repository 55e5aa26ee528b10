package com.velmebex.express.web

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.PopupWindow
import com.velmebex.express.courier.R

/**
 * The bottom popup that lets a web page's file input be filled from the camera or the album
 * (layout pop_choose: btn_take_photo, btn_choose_album, btn_cancel). Dismissing it without a
 * choice calls [onCancel], so the page's pending file callback is released.
 */
class ImageChoosePop(
    private val activity: Activity,
    private val onTakePhoto: () -> Unit,
    private val onChooseAlbum: () -> Unit,
    private val onCancel: () -> Unit
) {
    private var chosen = false
    private val popupWindow: PopupWindow

    init {
        val content = LayoutInflater.from(activity).inflate(R.layout.pop_choose, null)
        popupWindow = PopupWindow(content, activity.resources.displayMetrics.widthPixels, ViewGroup.LayoutParams.WRAP_CONTENT)
        popupWindow.isOutsideTouchable = true
        popupWindow.isFocusable = true
        popupWindow.setBackgroundDrawable(ColorDrawable(0))
        content.findViewById<Button>(R.id.btn_take_photo)?.setOnClickListener {
            chosen = true
            popDismiss()
            onTakePhoto()
        }
        content.findViewById<Button>(R.id.btn_choose_album)?.setOnClickListener {
            chosen = true
            popDismiss()
            onChooseAlbum()
        }
        content.findViewById<Button>(R.id.btn_cancel)?.setOnClickListener { popDismiss() }
        popupWindow.setOnDismissListener {
            if (!chosen) onCancel()
        }
    }

    fun show(anchor: View) {
        chosen = false
        popupWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, 0)
    }

    fun popDismiss() {
        if (popupWindow.isShowing) popupWindow.dismiss()
    }
}
