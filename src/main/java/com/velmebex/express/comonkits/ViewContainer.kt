/*
 * A FrameLayout that hands key events to a pluggable handler. Once a handler is set,
 * dispatchKeyEvent returns the handler's answer instead of running the default dispatch to
 * children.
 */
package com.velmebex.express.comonkits

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.widget.FrameLayout

class ViewContainer : FrameLayout {
    interface KeyEventHandler {
        /**
         * 按键回调，你也可以在这里直接处理数字键
         * @return false表示你没有拦截
         */
        fun onKeyEvent(event: KeyEvent): Boolean

    }

    constructor(context: Context) : super(context) {}
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}

    var mKeyEventHandler: KeyEventHandler? = null

    fun setKeyEventHandler(handler: KeyEventHandler) {
        mKeyEventHandler = handler
    }

    /**
     * 拦截按键，但不影响点击事件
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // So even a handler that returns false, like KitsKeyHandler, keeps child views from
        // receiving the key.
        return if (mKeyEventHandler != null) {
            mKeyEventHandler!!.onKeyEvent(event)
        } else super.dispatchKeyEvent(event)
    }

}
