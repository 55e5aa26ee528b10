package com.velmebex.express.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import com.velmebex.express.courier.R

class InterceptConstraintLayout : ConstraintLayout {
    var isEnable = true//true或false决定是否可点击

    constructor(context: Context) : super(context) {}
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {}
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Returning true consumes every event of a gesture, so children never see it; the toast
        // shows once, when the gesture starts.
        return if (!isEnable) {//不可点击时，弹出提示
            if (ev?.actionMasked == MotionEvent.ACTION_DOWN) {
                Toast.makeText(context, context.getString(R.string.please_scan_parcel), Toast.LENGTH_SHORT).show()
            }
            true
        } else {
            super.dispatchTouchEvent(ev)
        }
    }
}
