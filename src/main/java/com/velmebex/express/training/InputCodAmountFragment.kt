/*
 * Takes the cash-on-delivery amount the trainee types and moves on to ChooseOurStoreFragment. The
 * confirm handler checks the field with isNumber before parsing and storing the amount. Invalid or
 * empty input does nothing, so the screen stays as it is.
 */
package com.velmebex.express.training

import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.courier.R
import com.velmebex.ids.R.id as ViewIds
import com.velmebex.widget.input.ClearImageEditText

class InputCodAmountFragment  : LoggingFragment() {
    override fun getLayoutRes(): Int =  R.layout.input_cod

    private fun isNumber():Boolean {
        return try {
            val codAmount = requireView().findViewById<ClearImageEditText>(
                ViewIds.codInput
            )
            codAmount.text.toString().toDouble()
            true
        } catch (e:Exception) {
            false
        }
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        val trainingData = arguments!!.getSerializable(
            "TrainingData"
        ) as TrainingData

        requireView().findViewById<TextView>(
            ViewIds.codConfirm
        ).setOnClickListener {
            val codAmount = requireView().findViewById<ClearImageEditText>(
                ViewIds.codInput
            )
            // Only a non-empty numeric amount moves on; it is stored in cents
            if (codAmount.text.toString().trim().isNotEmpty() && isNumber()) {
                val amountText = requireView().findViewById<ClearImageEditText>(
                    ViewIds.codInput
                ).text.toString().trim()
                trainingData.codAmount = amountText.toBigDecimalOrNull()?.movePointRight(2)?.toInt()
                    ?: (amountText.toDouble() * 100).toInt()
                val fragment = ChooseOurStoreFragment()
                val bundle = Bundle()
                bundle.putSerializable("TrainingData", trainingData)
                fragment.arguments = bundle
                start(fragment)
            }
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
