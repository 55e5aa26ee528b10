/*
 * Throttles clicks per View: a helper stores the minimum gap in one view tag, and shouldTrigger
 * compares the clock with the last attempt time kept in another.
 */
package com.velmebex.view.click

import android.view.View
import android.widget.Toast
import com.velmebex.express.courier.R

/**
 * 快速点击事件的 view 扩展
 *
 * 可用来防止快速点击多次
 * 防抖机制
 */
fun <T : View> T.blockWithTrigger(delay: Long = 600, block: () -> Unit) {
    // Checks at call time instead of installing a listener, so it can guard code inside a handler
    // that already exists.
    setDelay(this, delay)
    if (shouldTrigger(this)){
        block()
    }
}

@Suppress("UNCHECKED_CAST")
fun <T : View> T.click(block: (T) -> Unit){
    // Sets no delay, so unless one was set earlier, getDelay returns -1 and every click passes.
    setOnClickListener {
        if (shouldTrigger(this)) {
            block(it as T)
        }
    }
}

@Suppress("UNCHECKED_CAST")
fun <T : View> T.clickWithTrigger(delay: Long = 600, block: (T) -> Unit) {
    setDelay(this, delay)
    setOnClickListener {
        if (shouldTrigger(this)) {
            block(it as T)
        }
    }
}
@Suppress("UNCHECKED_CAST")
fun <T : View> T.clickWithTriggerToast(delay: Long = 10000, block: (T) -> Unit) {
    setDelay(this, delay)
    setOnClickListener {
        if (shouldTrigger(this)) {
            block(it as T)
        }else{
            val hint: String = context.getString(R.string.please_try_again)
            Toast.makeText(context, hint, Toast.LENGTH_SHORT).show()
        }
    }
}

fun <T : View> T.withTrigger(delay: Long = 600): T {
    setDelay(this, delay)
    return this
}

private fun <T : View> setDelay(view: T, delay: Long) {
    view.setTag(1123461123, delay)
}

private fun <T : View> setLastTime(view: T, time: Long) {
    view.setTag(1123460103, time)
}

private fun <T : View> getDelay(view: T) = if (view.getTag(1123461123) != null) view.getTag(1123461123) as Long else -1L

private fun <T : View> getLastTime(view: T) = if (view.getTag(1123460103) != null) view.getTag(1123460103) as Long else 0L

private fun <T : View> shouldTrigger(view: T): Boolean {
    val current = System.currentTimeMillis()
    // Rejected taps also reset the last time: with a 600 ms gap, taps at t, t+400 and t+900 run
    // only the first.
    val trigger = current - getLastTime(view) >= getDelay(view)
    setLastTime(view, current)
    return trigger
}
