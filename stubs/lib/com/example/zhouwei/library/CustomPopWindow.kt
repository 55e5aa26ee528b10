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

    class PopupWindowBuilder(private val context: Context?) {
        private var view: View? = null
        private var width = -2
        private var height = -2

        fun setView(view: View) = apply { this.view = view }

        fun size(width: Int, height: Int) = apply {
            this.width = width
            this.height = height
        }

        fun create(): CustomPopWindow = CustomPopWindow(PopupWindow(view, width, height, true).apply {
            isOutsideTouchable = true
        })
    }
}
