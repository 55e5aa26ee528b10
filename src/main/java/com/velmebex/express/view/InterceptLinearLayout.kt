package com.velmebex.express.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.LinearLayout
import android.widget.Toast
import com.velmebex.express.courier.R

class InterceptLinearLayout : LinearLayout {
    var isEnable = true

    constructor(context: Context) : super(context) {}
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {}

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // While disabled, every touch event is consumed here, never reaches children, and shows
        // the toast once per touch gesture.
        return if (!isEnable) {
            if (ev?.actionMasked == MotionEvent.ACTION_DOWN) {
                Toast.makeText(context, context.getString(R.string.please_scan_parcel), Toast.LENGTH_SHORT).show()
            }
            true
        } else {
            super.dispatchTouchEvent(ev)
        }
    }
}
