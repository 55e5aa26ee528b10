// Stand-in for the CustomPopWindow library (com.example.zhouwei.library, not served from Maven Central):
// a PopupWindow built from a content view and a size, shown under an anchor; dissmiss (sic) closes it.
package com.example.zhouwei.library

import android.content.Context
import android.view.View
import android.widget.PopupWindow

class CustomPopWindow private constructor(private val window: PopupWindow) {

    fun showAsDropDown(anchor: View): CustomPopWindow {
        window.showAsDropDown(anchor)
        return this
    }

    fun showAtLocation(parent: View, gravity: Int, x: Int, y: Int): CustomPopWindow {
        window.showAtLocation(parent, gravity, x, y)
        return this
    }

    fun dissmiss() {
        window.dismiss()
    }

    class PopupWindowBuilder(private val context: Context?) {
        private var view: View? = null
        private var width = -2
        private var height = -2

        private var backgroundDark = false
        private var onDismiss: PopupWindow.OnDismissListener? = null

        fun setView(view: View) = apply { this.view = view }

        /** Dims the activity behind the popup while it shows. */
        fun enableBackgroundDark(dark: Boolean) = apply { backgroundDark = dark }

        fun setOnDissmissListener(listener: PopupWindow.OnDismissListener) = apply { onDismiss = listener }

        fun size(width: Int, height: Int) = apply {
            this.width = width
            this.height = height
        }

        fun create(): CustomPopWindow = CustomPopWindow(PopupWindow(view, width, height, true).apply {
            isOutsideTouchable = true
            val window = (context as? android.app.Activity)?.window
            if (backgroundDark && window != null) window.attributes = window.attributes.apply { alpha = 0.7f }
            setOnDismissListener {
                if (backgroundDark && window != null) window.attributes = window.attributes.apply { alpha = 1f }
                onDismiss?.onDismiss()
            }
        })
    }
}
