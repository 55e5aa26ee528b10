package com.velmebex.express.pickup.data

import com.contrarywind.interfaces.IPickerViewData as a_2

class MinuteData(minute: Int) : a_2 {
    val minute: Int
    val minuteOffset: Long

    override fun getPickerViewText(): String {
        // Zero shows as "00"; other minutes print as plain numbers.
        return if (minute == 0) "00" else "" + minute
    }

    init {
        this.minute = minute
        // Offset in seconds: minute 30 gives 1800.
        this.minuteOffset = (minute * 60).toLong()
    }
}
