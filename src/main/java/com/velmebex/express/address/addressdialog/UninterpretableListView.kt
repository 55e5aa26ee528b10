/*
 * A ListView that keeps touch gestures for itself when nested inside another scrolling container.
 */
package com.velmebex.express.address.addressdialog

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ListView

class UninterpretableListView : ListView {

    constructor(context: Context) : super(context) {}

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {}

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // Requested on every event, so ancestors never intercept the gesture and the list scrolls
        // instead of its container.
        parent.requestDisallowInterceptTouchEvent(true)
        return super.onTouchEvent(ev)
    }
}
