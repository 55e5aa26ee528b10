/*
 * Wraps ScrollView state restoration so that a restore which throws is logged instead of crashing.
 */
package com.velmebex.widget.scroll

import android.content.Context
import android.os.Parcelable
import android.util.AttributeSet
import android.widget.ScrollView

/**
 * 处理ScrollView状态保存异常的隐患
 */
class ExScrollView : ScrollView {
    constructor(context: Context) : super(context)

    override fun onRestoreInstanceState(state: Parcelable?) {
        try {
            super.onRestoreInstanceState(state)
        } catch (e: Exception) {
            e.printStackTrace()
            // Falls back to restoring the view's own freshly saved state, which the superclass is
            // able to accept.
            super.onRestoreInstanceState(onSaveInstanceState())
        }
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
}
