/*
 * Pairs a point in time with the label a pickerview wheel shows for it; getPickerViewText returns
 * only the label.
 */
package com.velmebex.express.pickup.data

import com.bigkoo.pickerview.model.IPickerViewData

class DayData(timeMills: Long, label: String) : IPickerViewData {
    val label: String
    val baseTimeMills: Long

    override fun getPickerViewText(): String {
        return label
    }

    init {
        this.baseTimeMills = timeMills
        this.label = label
    }
}
