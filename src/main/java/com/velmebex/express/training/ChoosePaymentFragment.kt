/*
 * Lets the trainee pick a payment mode, which is stored as a number on TrainingData before the
 * cash-on-delivery question. Both buttons lead to ChooseCodFragment, with the updated data in a
 * fresh Bundle under the "TrainingData" key.
 */
package com.velmebex.express.training

import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.courier.R
import com.velmebex.ids.R.id as ViewIds

class ChoosePaymentFragment : LoggingFragment() {
    override fun getLayoutRes(): Int =  R.layout.choose_payment
    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        val trainingData = arguments!!.getSerializable(
            "TrainingData"
        ) as TrainingData
        requireView().findViewById<TextView>(
            ViewIds.nowPay
        ).setOnClickListener {
            // nowPay stores 1 and terminalPay stores 2. Apart from this value the two handlers are
            // identical, so it is the only trace of the choice that is carried forward.
            trainingData.payment = 1
            val fragment = ChooseCodFragment()
            val bundle = Bundle()
            bundle.putSerializable("TrainingData", trainingData)
            fragment.arguments = bundle
            start(fragment)
        }

        requireView().findViewById<TextView>(
            ViewIds.terminalPay
        ).setOnClickListener {
            trainingData.payment = 2
            val fragment = ChooseCodFragment()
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
