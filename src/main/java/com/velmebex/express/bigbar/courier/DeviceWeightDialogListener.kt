/*
 * Handles the weight dialog closing: it stores the entered weight and dimensions on the fragment,
 * shows them on the weight tab, then reruns the fragment's submit and input checks.
 */
package com.velmebex.express.bigbar.courier

import com.velmebex.express.task.data.WeightData
import com.velmebex.express.util.ParcelTextFormatter
import com.velmebex.express.weight.WeightInputDialog
import com.velmebex.ids.R as ViewIds
import com.velmebex.widget.tabview.TabView

class DeviceWeightDialogListener(private val fragment:DeviceLabelOrderFragment) : WeightInputDialog.DismissListener {
    override fun OnDismissBean(weightData: WeightData) {
        super.OnDismissBean(weightData)
    }

    override fun onDisMiss(weight: Int, height: Int?, width: Int?, length: Int?) {
        fragment.isFirst=false
        // WeightData takes its arguments in a different order from the callback: weight, length,
        // width, height.
        fragment.mWeightData = WeightData(weight, length, width, height)
        // 过滤空值
        val chooseWeight = fragment.view?.findViewById<TabView>(ViewIds.id.chooseWeight)
        if (null != chooseWeight) {
            val middleTextView = chooseWeight.tvMiddle
            if (null != middleTextView) {
                middleTextView.text =
                    ParcelTextFormatter.getWeightAndSizeOneLine(
                        fragment.mWeightData
                    )
            }
        }

        // These checks run after mWeightData and the tab text are updated, so they see the new
        // weight.
        fragment.judgeSubmit()

        fragment.toCheckInput()
    }

}
