package com.velmebex.util

import android.view.View

/**
 * Sets a click listener that ignores clicks coming less than [triggerDelay] ms after the previous click.
 */
fun <T : View> T.clickWithTrigger(triggerDelay: Long = 600, block: (T) -> Unit) {
    setTriggerDelay(this, triggerDelay)
    this.setOnClickListener {
        if (isClickAllowed(this)) {
            block(it as T)
        }
    }
}

/**
 * The click time is recorded even when the click is rejected, so tapping faster than the delay
 * keeps being ignored.
 */
private fun <T : View> isClickAllowed(v: T): Boolean {
    val current = System.currentTimeMillis()
    val lastClick = getLastClickTime(v)
    val triggerDelay = getTriggerDelay(v)
    // Example with a delay of 600: a last click at 1000 drops a click at 1500 but passes one at
    // 1600. With no stored time the last click counts as 0, so the first click passes.
    val isAllowed = current - lastClick >= triggerDelay
    setLastClickTime(v, current)
    return isAllowed
}

// The delay and the last click time are kept in view tags
private fun <T : View> setTriggerDelay(v: T, delay: Long) {
    v.setTag(1123461123, delay)
}

private fun <T : View> getTriggerDelay(v: T): Long {
    return if (v.getTag(1123461123) != null) v.getTag(1123461123) as Long else -1L
}

private fun <T : View> setLastClickTime(v: T, time: Long) {
    v.setTag(1123460103, time)
}

private fun <T : View> getLastClickTime(v: T): Long {
    return if (v.getTag(1123460103) != null) v.getTag(1123460103) as Long else 0L
}
