/*
 * Handles server code 100340 by showing a confirm dialog on the current top activity and, if the
 * user agrees, resending the pickup for the latest parcel number. The dialog is built only when
 * the top activity is a SupportActivity whose top fragment is a LoggingFragment that also
 * implements TopFragmentDataHooker with a non-null latestPno and ScannerRetryInterface. The right
 * button calls pickupCancel through a freshly built Retrofit service while a loading dialog is
 * shown, and a response code of 1 makes the fragment repeat its own request. Both paths return
 * false.
 */
package com.velmebex.express.lostscan

import android.text.Html
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.velmebex.core.app.ExpressApplication
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.BaseResponse
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.SpecifiedNetHandler
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.driveout.TopFragmentDataHooker
import com.velmebex.express.parcel.ParcelService
import com.velmebex.express.scan_retry.ScannerRetryInterface
import com.velmebex.express.update.R
import com.velmebex.widget.dialog.HintDialog
import com.velmebex.widget.dialog.LoadingDialog
import me.yokeyword.fragmentation.SupportActivity
import okhttp3.Request
import retrofit2.Retrofit

/**
 * 已取消揽件的包裹，提示确认后重新揽件
 */
class CancelParcelHandler : SpecifiedNetHandler {
    override val handleCode: Int
        get() = 100340
    /**
     * code, message and request are not read here; all input comes from the top activity and its
     * top fragment.
     */
    override suspend fun handle(code: Int, message: String?, request: Request): Boolean {
        ExpressApplication.instance().mTopActivity.let {
            if (it is SupportActivity) {
                val topFragment = it.topFragment
                // If any cast fails or latestPno returns null, no dialog is shown and the method
                // falls through to the last return.
                if (topFragment is LoggingFragment) {
                    (topFragment as? TopFragmentDataHooker)?.let { hooker ->
                        hooker.latestPno()?.let { pno ->
                            (topFragment as? ScannerRetryInterface)?.let { retryInterface ->
                                val mHintDialog = HintDialog(it)
                                mHintDialog.hintView.findViewById<TextView>(R.id.hint_message).text =
                                        Html.fromHtml(mHintDialog.context
                                                .getString(R.string.this_parcel_has_bean_canceled_please_confirm_repick))
                                mHintDialog.hintView.findViewById<TextView>(R.id._title).visibility = View.VISIBLE
                                //接收确认揽件操作
                                mHintDialog.setButtonMessage(mHintDialog.context
                                        .getString(R.string.cancel), mHintDialog.context.getString(R.string.to_pickup))
                                mHintDialog.hintView.findViewById<TextView>(R.id._title)
                                        .setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.waring, 0, 0)
                                // Only rightClick has a body, so the other button does nothing
                                // beyond what HintDialog itself does.
                                mHintDialog.setListener(object : HintDialog.ButtonClickListener {
                                    override fun rightClick() {
                                        // Runs on the activity's lifecycleScope because handle has
                                        // already returned by the time the button is clicked.
                                        it.lifecycleScope.launchWhenCreated {
                                            val loadingDialog = LoadingDialog(it)
                                            // Not cancelable, so the user cannot dismiss it while
                                            // the request is running.
                                            loadingDialog.setCancelable(false)
                                            loadingDialog.show()
                                            // A new Retrofit instance is built on every click from
                                            // the shared OkHttp client, Gson conversion and the
                                            // base URL from fetchCallUrl, using the pno captured
                                            // when the dialog was built.
                                            val response: BaseResponse? = Retrofit.Builder()
                                                    .client(OKHttpWrapper.getClientInstance())
                                                    .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                                                    .baseUrl(fetchCallUrl())
                                                    .build()
                                                    .create(ParcelService::class.java)
                                                    .pickupCancel(pno).awaitFlashResponse()
                                            loadingDialog.dismiss()
                                            response?.let {
                                                // A null response or any code other than 1 leaves
                                                // the screen unchanged.
                                                if (it.code == 1) {
                                                    retryInterface.retryRequest()
                                                }
                                            }
                                        }
                                    }

                                    override fun leftClick() {
                                    }
                                })
                                mHintDialog.show()

                                // Returns false as soon as the dialog is shown, without waiting
                                // for a button press.
                                return false
                            }
                        }
                    }
                }
            }
        }
        return false
    }

}
