/*
 * Sends a scanned code and the order id mPno in a credit-pay request. A confirmed payment shows a
 * toast, hands RESULT_OK to the previous fragment and pops this one. mPno and mCodAmount are read
 * with !!, so both must be set before the view is prepared and before any scan arrives.
 */
package com.velmebex.express.flashpay

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.call.FlashErrorResponse
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.driveout.BaseScanFragment
import com.velmebex.express.input.data.InputData
import com.velmebex.express.task.DeliverTaskService
import com.velmebex.express.task.data.FlashPayBody
import com.velmebex.express.util.ParcelTextFormatter
import com.velmebex.express.courier.R
import com.velmebex.widget.dialog.LoadingDialog
import kotlinx.android.synthetic.main.fragment_flash_pay.*
import retrofit2.Retrofit

class FlashPayFragment : BaseScanFragment() {
    var mPno: String? = null
    var mCodAmount: Int? = null

    override fun getLayoutRes(): Int = R.layout.fragment_flash_pay

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(view, savedInstanceState)
        _order_id.text = "${getString(R.string.order_id)} $mPno"
        _amount.text = ParcelTextFormatter.getMoneyText(mCodAmount!!)
    }

    override fun scanResult(result: String, isFromScanner: Boolean, inputData: InputData?) {
            // The request runs in a coroutine tied to this fragment's lifecycle, with a loading
            // dialog shown while it runs.
            lifecycleScope.launchWhenCreated {
                val dialog = LoadingDialog(_mActivity)
                dialog.show()
                try {
                    // A new Retrofit client is built for every scan, using the current call URL.
                    val deliverTaskApi = Retrofit.Builder()
                        .client(OKHttpWrapper.getClientInstance())
                        .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                        .baseUrl(fetchCallUrl())
                        .build()
                        .create(DeliverTaskService::class.java)

                    val data = deliverTaskApi.creditPay(FlashPayBody(mPno!!, result)).awaitFlashResponse(false, true)
                    // Only a response with code 1 that carries data is acted on. A sub_code of 1
                    // means success, any other sub_code shows sub_msg, and any other code does
                    // nothing.
                    data?.takeIf { it.code == 1 }?.data?.apply {
                        if (sub_code != 1) {
                            Toast.makeText(requireActivity(), sub_msg, Toast.LENGTH_SHORT).show()
                        } else {
                            onPaySuccess()
                        }
                    }
                } catch (e: FlashErrorResponse) {
                    // A failure whose code equals CODE_PAID (102603) is handled the same as a
                    // successful payment.
                    if (e.errorResponse.code == CODE_PAID) {
                        onPaySuccess()
                    } else {
                        Toast.makeText(requireActivity(), e.errorResponse.message, Toast.LENGTH_SHORT).show()
                    }
                } finally {
                    // Dismissing in finally closes the dialog on every outcome, including
                    // exceptions other than FlashErrorResponse, which still propagate.
                    dialog.dismiss()
                }
            }
    }

    private fun onPaySuccess() {
        Toast.makeText(requireActivity(), getString(R.string.pay_success), Toast.LENGTH_SHORT).show()
        // The result is set before pop so the caller receives RESULT_OK with an empty bundle.
        setFragmentResult(Activity.RESULT_OK, Bundle())
        pop()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    companion object {
        const val ERROR_CODE_ALREADY_PAID = 800208
        const val CODE_PAID = 102603
    }

    override fun isForceUseCamera(): Boolean = true
}
