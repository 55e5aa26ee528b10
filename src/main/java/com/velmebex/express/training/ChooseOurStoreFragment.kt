/*
 * Records whether the task is sent from our store or elsewhere, then moves to SendTaskFragment
 * either way. It reads TrainingData from arguments, sets isOurStore from the button tapped and
 * puts the data into a new Bundle under the same key.
 */
package com.velmebex.express.training

import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.courier.R
import com.velmebex.ids.R.id as ViewIds

class ChooseOurStoreFragment  : LoggingFragment() {
    override fun getLayoutRes(): Int =  R.layout.choose_our_store
    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        val trainingData = arguments!!.getSerializable(
            "TrainingData"
        ) as TrainingData

        // slefSend sets isOurStore to true. Otherwise the two handlers match, so this flag is the
        // only thing that differs for the next screen.
        requireView().findViewById<TextView>(
            ViewIds.slefSend
        ).setOnClickListener {
            trainingData.isOurStore = true
            val fragment = SendTaskFragment()
            val bundle = Bundle()
            bundle.putSerializable("TrainingData", trainingData)
            fragment.arguments = bundle
            start(fragment)
        }

        requireView().findViewById<TextView>(
            ViewIds.otherSend
        ).setOnClickListener {
            trainingData.isOurStore = false
            val fragment = SendTaskFragment()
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
