package com.velmebex.express.pickup.data

import com.contrarywind.interfaces.IPickerViewData as a_2

class DayData(timeMills: Long, label: String) : a_2 {
    val label: String
    val baseTimeMills: Long

    override fun getPickerViewText(): String {
        return label
    }

    init {
        // Keeps the given time in milliseconds; the label is the picker text.
        this.baseTimeMills = timeMills
        this.label = label
    }
}
