/*
 * On click, requires an item type, then either submits directly with validated dimensions when the
 * weigh category is 3 or opens the weight dialog for any other category, including null.
 */
package com.velmebex.express.bigbar.courier

import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.velmebex.express.courier.R
import com.velmebex.express.task.data.WeightData
import com.velmebex.ids.R.id as ViewIds

internal class QuickPickClickListener(
        private val owner: DeviceLabelOrderFragment
) : View.OnClickListener {
    override fun onClick(view: View) {
        if (owner.mItemType == null) {
            Toast.makeText(
                    owner.requireActivity(), owner.getString(R.string.please_select_type),
                    Toast.LENGTH_SHORT
            )
                    .show()
            return
        }

        when (owner.mWeighCategory) {
            3 -> {
                // A null mValidateResData makes the click do nothing. Weight must be non-null,
                // while height, width and length are copied as they are.
                owner.mValidateResData?.let {
                    owner.mWeightData = WeightData(
                            weight = it.weight!!,
                            height = it.height,
                            width = it.width,
                            length = it.length
                    )
                    // Clicking the submit view in code runs its own listener, so the weight data
                    // is already set when that listener runs.
                    owner.requireView().findViewById<TextView>(ViewIds.quicklyPickSubmit).performClick()
                }
            }
            else -> owner.showWeightDialog()
        }
    }
}
