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

    fun dissmiss() {
        window.dismiss()
    }

    /** Shows the popup at a gravity position of the parent's window (main part: the big-bar menus). */
    fun showAtLocation(parent: View, gravity: Int, x: Int, y: Int): CustomPopWindow {
        window.showAtLocation(parent, gravity, x, y)
        return this
    }

    class PopupWindowBuilder(private val context: Context?) {
        private var view: View? = null
        private var width = -2
        private var height = -2

        fun setView(view: View) = apply { this.view = view }

        fun size(width: Int, height: Int) = apply {
            this.width = width
            this.height = height
        }

        private var backgroundDark = false
        private var bgDarkAlpha = 0.7f
        private var onDismiss: PopupWindow.OnDismissListener? = null

        /** Dims the activity behind the popup while it is open (to [setBgDarkAlpha]). */
        fun enableBackgroundDark(dark: Boolean) = apply { backgroundDark = dark }

        fun setBgDarkAlpha(alpha: Float) = apply { bgDarkAlpha = alpha }

        fun setOnDissmissListener(listener: PopupWindow.OnDismissListener) = apply { onDismiss = listener }

        fun create(): CustomPopWindow = CustomPopWindow(PopupWindow(view, width, height, true).apply {
            isOutsideTouchable = true
            val activityWindow = (context as? android.app.Activity)?.window
            if (backgroundDark && activityWindow != null) {
                activityWindow.attributes = activityWindow.attributes.apply { alpha = bgDarkAlpha }
            }
            setOnDismissListener {
                if (backgroundDark && activityWindow != null) {
                    activityWindow.attributes = activityWindow.attributes.apply { alpha = 1f }
                }
                onDismiss?.onDismiss()
            }
        })
    }
}
