/*
 * Passes the time picked in the time picker dialog unchanged to the fragment's changeTimePrivate.
 */
package com.velmebex.express.pickup

import com.velmebex.express.pickup.timepicker.TimePickerDialog.ChangeTimeListener

/**
 * 时间选择器 监听
 */
class ChangeTimeCallback( private val fragment: BaseTaskDetailsFragment) : ChangeTimeListener {
    override fun changeTime(newTime: Long) {
        fragment.changeTimePrivate(newTime)
    }
}
