/*
 * Takes the weight and optional dimensions from the weight dialog and stores them on the fragment.
 * It shows them formatted in the weight row, then rechecks submit and moves to info input.
 */
package com.velmebex.express.bigbar.courier

import com.velmebex.express.task.data.WeightData
import com.velmebex.express.util.ParcelTextFormatter
import com.velmebex.express.weight.WeightInputDialog
import com.velmebex.ids.R as ViewIds
import com.velmebex.widget.tabview.TabView

class WeightDismissListener(private val fragment: LabelOrderFragment): WeightInputDialog.DismissListener{
    override fun onDisMiss(
        weight: Int,
        length: Int?,
        width: Int?,
        height: Int?
    ) {
        // Argument order is weight, height, width, length, which differs from the callback's
        // order.
        fragment.mWeightData = WeightData(weight,height,width,length)
        fragment.view?.findViewById<TabView>(ViewIds.id.chooseWeight)?.tvMiddle?.text = ParcelTextFormatter.getWeightAndSize(
            WeightData(weight,height,width,length))
        fragment.judgeSubmit()
        fragment.toInputInfo()
    }
}
