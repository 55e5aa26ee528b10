/*
 * Returns the entered weight and size without any server call: the data and the parcel number go
 * back as a RESULT_OK fragment result, and then the fragment pops itself.
 */
package com.velmebex.express.weight

import android.app.Activity
import android.os.Bundle
import com.velmebex.express.task.data.WeightData

class ReturnWeightFragment : BaseWeightFragment() {

    override fun toJudgeWeightAndSize(
        data: WeightData,
        skipEnable: Boolean,
        skippingTip: Int?
    ) {

        val bundle = Bundle()
        bundle.putSerializable(WEIGHT_DATA, data)
        bundle.putString(PNO, mPno)
        setFragmentResult(Activity.RESULT_OK, bundle)

        pop()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
