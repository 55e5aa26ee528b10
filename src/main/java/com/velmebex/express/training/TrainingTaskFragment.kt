/*
 * Builds a training screen whose buttons either open a payment-choice screen carrying a serialized
 * TrainingData argument, show an informational alert, or ask the server for mock task data. The
 * two customer buttons differ only in the second TrainingData flag, and the two delivery hint
 * buttons share a title and differ only in their message. The mock request runs in the fragment's
 * lifecycle scope behind a progress dialog.
 */
package com.velmebex.express.training

import android.os.Bundle
import android.view.View
import android.widget.Toast
import com.velmebex.api.mock.MockApi
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.courier.R
import com.velmebex.express.mock.data.MockReqData
import kotlinx.android.synthetic.main.task_traininig_fragment.*
import org.jetbrains.anko.alert
import org.jetbrains.anko.indeterminateProgressDialog
import androidx.lifecycle.lifecycleScope
import retrofit2.Retrofit

class TrainingTaskFragment : LoggingFragment() {
    override fun getLayoutRes(): Int = R.layout.task_traininig_fragment

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        kACustomer
            .setOnClickListener {
                // Passed with putSerializable under the key "TrainingData", so TrainingData must
                // be Serializable and the receiving screen has to read the same key.
                val training = TrainingData(true, true, null, null, null, null)
                val choose = ChoosePaymentFragment()
                val args = Bundle().apply {
                    putSerializable("TrainingData", training)
                }
                choose.arguments = args
                start(choose)
            }
        normalCustomer
            .setOnClickListener {
                val training = TrainingData(true, false, null, null, null, null)
                val choose = ChoosePaymentFragment()
                val args = Bundle().apply {
                    putSerializable("TrainingData", training)
                }
                choose.arguments = args
                start(choose)
            }
        normalDelivery
            .setOnClickListener {
                // The alert is only informational: its single button closes the dialog and nothing
                // else is started.
                _mActivity.alert {
                    titleResource = R.string.hintTitleDeliveryTask
                    messageResource = R.string.normalTaskHint
                    positiveButton(getString(R.string.knows)) { dialog ->
                        dialog.dismiss()
                    }
                    show()
                }
            }
        CodDelivery
            .setOnClickListener {
                _mActivity.alert {
                    titleResource = R.string.hintTitleDeliveryTask
                    messageResource = R.string.codTaskHint
                    positiveButton(getString(R.string.knows)) { dialog ->
                        dialog.dismiss()
                    }
                    show()
                }
            }
        backDelivery
            .setOnClickListener {
                // The dialog is created before the coroutine starts so that the finally block can
                // dismiss it whether the request succeeds or throws.
                val loading = requireActivity().indeterminateProgressDialog(message = "data mocking...")
                val taskData = MockReqData(false, true, 0L, 1)
                // Asks the server to create mock task data and shows the returned message
                lifecycleScope.launchWhenCreated {
                    try {
                        // A new Retrofit instance is built on every click, reusing the shared
                        // OkHttp client and the base URL from fetchCallUrl(), and then it waits on
                        // awaitFlashResponse for the mockData result.
                        val api = Retrofit
                            .Builder()
                            .client(OKHttpWrapper.getClientInstance())
                            .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                            .baseUrl(fetchCallUrl())
                            .build()
                            .create(MockApi::class.java)
                            .mockData(6,taskData)
                            .awaitFlashResponse()
                        // A null result shows no toast, and an exception is not caught here, so it
                        // propagates after the finally block runs.
                        api?.let {
                            Toast.makeText(requireActivity(),it.message,Toast.LENGTH_SHORT).show()
                        }


                    } finally {
                        loading.dismiss()
                    }

                }
            }


    }

    /**
     * Only delegates to the superclass and adds no teardown of its own.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
