package com.velmebex.express.pickup.data

import com.contrarywind.interfaces.IPickerViewData as a_2

class HourData(hour: Int) : a_2 {
    val hour: Int
    val hourOffset: Long

    override fun getPickerViewText(): String {
        // Hours below 10 are zero-padded, so 9 shows "09".
        return if (hour < 10) "0$hour" else "" + hour
    }

    init {
        this.hour = hour
        // Offset in seconds: hour 9 gives 32400.
        this.hourOffset = (hour * 60 * 60).toLong()
    }
}
