/*
 * Opens the weight dialog filled with the fragment's current weight and dimensions, but only after
 * an item type is chosen; otherwise a toast asks for one.
 */
package com.velmebex.express.bigbar.courier

import android.view.View
import android.widget.Toast
import com.velmebex.express.courier.R
import com.velmebex.express.weight.WeightInputDialog
import com.velmebex.parcel.limit.DefaultParcelLimits

class WeightInputClickListener(private val fragment: LabelOrderFragment): View.OnClickListener{
    override fun onClick(v: View?) {
        if (fragment.mItemType == null){
            val textNotify = fragment.getString(R.string.please_select_type)
            val toast = Toast.makeText(fragment.requireActivity(), textNotify,
                Toast.LENGTH_SHORT)
            toast.show()
        } else {
            // Without customer info, the weighing category is 0 and limits come from
            // DefaultParcelLimits.
            WeightInputDialog(fragment._mActivity, WeightDismissListener(fragment),
                fragment.mItemType?.id?.toInt(), fragment.mWeightData?.weight,
                fragment.mWeightData?.length, fragment.mWeightData?.width,
                fragment.mWeightData?.height, fragment.customerInfo?.weighing_category ?: 0,
                fragment.customerInfo ?: DefaultParcelLimits)
        }
    }
}
