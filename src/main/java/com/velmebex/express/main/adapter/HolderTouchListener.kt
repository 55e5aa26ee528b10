package com.velmebex.express.main.adapter

import android.view.MotionEvent
import android.view.View
import com.chad.library.adapter.base.BaseViewHolder

// Turns a tap on the nested grid into a click on the enclosing list item
class HolderTouchListener(holder: BaseViewHolder) :View.OnTouchListener{
    private val holder = holder
    override fun onTouch(view: View?, motionEvent: MotionEvent?): Boolean {
        if(motionEvent == null) {
            return true
        }
        when(motionEvent.action){
            MotionEvent.ACTION_UP -> {
                holder.itemView.performClick()
            }
        }
        return true
    }
}
