/*
 * Shows a training task summary built from the "TrainingData" argument, and on a tap of sendTask
 * asks a server for mocked order data. The same argument feeds both the summary text and the
 * MockReqData body, and its fields choose the numeric type passed alongside it to
 * MockApi.mockData. The reply's message is toasted, and the first result's pno is shown and can be
 * copied. The fragment expects arguments holding "TrainingData", or it throws when the view is
 * prepared.
 */
package com.velmebex.express.training

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.velmebex.api.mock.MockApi
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.courier.R
import com.velmebex.express.mock.data.MockReqData
import com.velmebex.express.util.ParcelTextFormatter
import kotlinx.android.synthetic.main.send_task.*
import org.jetbrains.anko.indeterminateProgressDialog
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.IOException

class SendTaskFragment : LoggingFragment() {
    /**
     * Finishing the host activity makes back close the whole screen instead of only popping this
     * fragment.
     */
    override fun onBackPressedSupport(): Boolean {
        _mActivity.finish()
        return super.onBackPressedSupport()
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        hideSoftInput()
        // The double-bang and the cast throw if arguments are absent or the value is not a
        // TrainingData.
        val data = arguments!!.getSerializable("TrainingData") as TrainingData

        taskDetail.text = buildString {
            appendLine(getString(R.string.pick_up))
            appendLine(getString(if (data.isKa) R.string.KACustomer else R.string.otherCustomer))
            // Only payment 2 counts as terminal pay, so 1, any other number and null all show
            // nowPay.
            appendLine(if (data.payment == 2)  getString(R.string.terminalPay) else getString(R.string.nowPay))
            val cod = data.codAmount
            // A null, zero or negative codAmount shows the noCod text.
            appendLine(if (cod != null && cod > 0)  "COD:${ParcelTextFormatter.getMoneyText(cod)}"  else getString(R.string.noCod))
            append(getString(if (data.isOurStore == true) R.string.ourStoreSend else R.string.otherStoreSend))
        }
        // A null isOurStore becomes true for the request body, while the summary line above shows
        // otherStoreSend for null.
        var isOurStore = true
        if (data.isOurStore != null) {
            isOurStore = data.isOurStore!!
        }
        // A missing codAmount is sent as 0 and a missing payment as 1.
        val mockReqData = MockReqData(
            false,
            isOurStore,
            data.codAmount?.toLong() ?: 0,
            data.payment ?: 1
        )
        sendTask.setOnClickListener {
            val dialog = requireActivity().indeterminateProgressDialog("data mocking...")
            lifecycleScope.launchWhenCreated {
                try {
                    // The checks run in order, so isKa wins over everything: isKa true gives 3;
                    // payment 2 gives 4; payment null with codEnable true gives 4; payment null
                    // and codEnable null give 1.
                    var type = if (data.isKa){
                        3
                    } else if (data.payment != null && data.payment!! != 1){
                        4
                    } else if (data.codEnable == true) {
                        4
                    }else {
                        1
                    }
                    // The Retrofit client and MockApi proxy are built again on each tap, using the
                    // shared OkHttp client and the URL from fetchCallUrl.
                    val res = Retrofit.Builder()
                        .client(OKHttpWrapper.getClientInstance())
                        .addConverterFactory(GsonConverterFactory.create())
                        .baseUrl(fetchCallUrl())
                        .build()
                        .create(MockApi::class.java)
                        .mockData(
                            type,
                            mockReqData
                        ).awaitFlashResponse()
                    dialog.dismiss()
                    Toast.makeText(
                        requireActivity(),
                        res?.message.toString(),
                        Toast.LENGTH_SHORT
                    ).show()
                    // A null response or null data returns here, so neither the order id nor the
                    // copy button is set.
                    val dt = res?.data ?: return@launchWhenCreated
                    if (!dt.results.isEmpty()) {
                        distance.text = "${getString(R.string.order_id)} ${dt.results[0].pno}"
                        if (!dt.results[0].pno.isNullOrEmpty()) {
                            Copy.visibility = Button.VISIBLE
                        }
                    }
                    Copy.setOnClickListener {
                        val clipboard: ClipboardManager =
                            _mActivity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        // The copied text drops the first two characters of pno and trims spaces,
                        // so "AB 123" becomes "123".
                        val clip = ClipData.newPlainText("Label", dt.results[0].pno.subSequence(2,dt.results[0].pno.length).trim().toString())
                        clipboard.setPrimaryClip(clip)
                    }

                } catch (e: IOException) {
                }
            }
        }
    }

    override fun getLayoutRes(): Int = R.layout.send_task

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
