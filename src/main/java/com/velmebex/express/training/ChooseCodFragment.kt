/*
 * Asks whether the delivery collects cash on delivery, reading TrainingData from arguments and
 * passing it on under the same key. Yes sets codEnable and goes to the amount screen. No clears it
 * and goes straight to the store choice, so both paths end at ChooseOurStoreFragment.
 */
package com.velmebex.express.training

import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.courier.R
import com.velmebex.ids.R.id as ViewIds

class ChooseCodFragment  : LoggingFragment() {
    override fun getLayoutRes(): Int =  R.layout.choose_cod
    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        // Arguments must hold a TrainingData under "TrainingData"; otherwise the !! or the cast
        // throws when the view is prepared.
        val trainingData = arguments!!.getSerializable(
            "TrainingData"
        ) as TrainingData
        requireView().findViewById<TextView>(
            ViewIds.yesCod
        ).setOnClickListener {
            trainingData.codEnable = true
            val fragment = InputCodAmountFragment()
            val bundle = Bundle()
            bundle.putSerializable("TrainingData", trainingData)
            fragment.arguments = bundle
            start(fragment)
        }

        requireView().findViewById<TextView>(
            ViewIds.noCod
        ).setOnClickListener {
            trainingData.codEnable = false
            val fragment = ChooseOurStoreFragment()
            val bundle = Bundle()
            bundle.putSerializable("TrainingData", trainingData)
            fragment.arguments = bundle
            start(fragment)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
