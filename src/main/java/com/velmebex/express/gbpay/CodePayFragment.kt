/*
 * Shows a payment QR code for a parcel, polls the payment status for its pno, and switches to a
 * success view that closes itself after a short countdown. initView draws the QR code and makes
 * the first getPayInfo call. Each unpaid or failed answer goes through payStateChangeView, which
 * reposts payInfoRunnable on qrImage while the countdown field is above zero and otherwise shows
 * the manual refresh group. A paid answer, or a non-null result from the evidence upload screen,
 * leads to showPaySuccess, which starts a Timer whose ticks run on the UI thread. onDestroyView
 * removes any pending poll and onDestroy cancels the timer.
 */
package com.velmebex.express.gbpay

import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.velmebex.app.resources.R
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.call.FlashErrorResponse
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.task.data.QrInfoData
import com.velmebex.express.util.ParcelTextFormatter
import com.velmebex.express.web.FlashWebActivity
import com.velmebex.payment.api.PayService
import com.velmebex.widget.dialog.LoadingDialog
import com.huawei.hms.hmsscankit.ScanUtil
import com.huawei.hms.ml.scan.HmsBuildBitmapOption
import com.huawei.hms.ml.scan.HmsScanBase
import kotlinx.android.synthetic.main.fragment_code_pay.*
import org.jetbrains.anko.startActivity
import retrofit2.Retrofit
import java.util.Timer
import java.util.TimerTask
import kotlin.jvm.internal.Ref

class CodePayFragment : LoggingFragment() {

    /**
     * Drives the countdown after success; it is replaced on each showPaySuccess call and cancelled
     * on destroy, on a clickBack click and when the countdown ends.
     */
    private var successTimer: Timer? = null

    override fun getLayoutRes(): Int =
        R.layout.fragment_code_pay

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        initView()
        initListener()
    }

    override fun onBackPressedSupport(): Boolean {
        // Sends system back through the title bar's back button so both use one handler; returning
        // true marks the event as consumed.
        titleBar.back.callOnClick()

        return true
    }

    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        // Any non-null bundle from a child started with startForResult counts as payment done;
        // requestCode and resultCode are not checked.
        if (data != null) showPaySuccess()
    }

    override fun onDestroy() {
        super.onDestroy()
        // stop the countdown timer
        successTimer?.cancel()
    }

    override fun onDestroyView() {
        // Without this, a poll posted by payStateChangeView could still fire after the view is
        // gone.
        qrImage?.removeCallbacks(payInfoRunnable)
        super.onDestroyView()
    }

    /**
     * initial view
     */
    private fun initView() {
        // The rest of this block needs the QR data; without it no poll starts and only the amount
        // is shown.
        val qrCodeData = arguments?.getSerializable("qrcod") as? QrInfoData
        if (qrCodeData != null) {
            // Posted so it runs after layout, when qrImage has a nonzero width to size the bitmap.
            qrImage.post(QrCodeRenderer(qrCodeData, this))
            _builder_id.text = "Biller ID: ${qrCodeData.scb_biller_id}"
            _pno.text = "${getString(R.string.orderId)}: ${qrCodeData.pno}"
            reference = qrCodeData.reference_no
            mQrInfoData = qrCodeData

            mPno = qrCodeData.pno
            getPayInfo()
        }
        arguments?.let {
            val codAmount = it.getInt("codAmount")
            val ssb = SpannableStringBuilder(ParcelTextFormatter.getMoneyText(codAmount).toString())
            // AbsoluteSizeSpan with dip set to true sizes the whole amount text at 25dp.
            ssb.setSpan(AbsoluteSizeSpan(25, true), 0, ParcelTextFormatter.getMoneyText(codAmount).toString().length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            moneyNumber.text = ssb
        }
    }

    /**
     *  initial listener
     */
    private fun initListener() {
        clickBack.setOnClickListener {
            pop()
            successTimer?.cancel()
        }

        refresh.setOnClickListener {
            getPayInfo(true)
        }

        uploadImage.setOnClickListener {
            // Uses request code 0x0B; the bundle the upload screen returns arrives in
            // onFragmentResult.
            startForResult(UploadPayEvidenceFragment().apply {
                arguments = Bundle().apply {
                    putSerializable("referenceNo", reference)
                    putSerializable("qrInfoData", mQrInfoData)
                }
            }, 0x0B)
        }

        titleBar.back.setOnClickListener {
            pop()
        }

        titleBar.tvRight.setOnClickListener {
            // Opens a hash route on the base URL that fetchCallUrl returns for "sop"; the two bank
            // links below use the same base with other routes.
            requireActivity().startActivity<FlashWebActivity>(
                    FlashWebActivity.WEB_PARAM_URL to "${fetchCallUrl(false, "sop")}#/FAQ"
            )
        }
        _bank_support.setOnClickListener {
            requireActivity().startActivity<FlashWebActivity>(
                    FlashWebActivity.WEB_PARAM_URL to "${fetchCallUrl(false, "sop")}#/faqBank/1"
            )
        }
        _bank_abandon.setOnClickListener {
            requireActivity().startActivity<FlashWebActivity>(
                    FlashWebActivity.WEB_PARAM_URL to "${fetchCallUrl(false, "sop")}#/faqBank/2"
            )
        }
    }

    // about qr-code
    private var mQrInfoData: QrInfoData? = null

    private var reference: String = ""
    /**
     * Order number sent with every status request; it stays empty until initView finds QR data.
     */
    private var mPno: String = ""

    val getPayInfoRunable: () -> Unit = {
        getPayInfo()
    }

    // one Runnable instance, so that a posted retry can be removed again
    private val payInfoRunnable = Runnable { getPayInfoRunable() }

    // count down
    private var countdown = 5
    // delay time
    private var retryDelay = 2000L
    // refresh time
    private var refreshCount = 0
    private var countdownStarted = false


    private fun showPaySuccess() {
        // Reports success to the parent before the view checks, so the result is set even when the
        // views are already gone.
        setFragmentResult(0, Bundle())
        // Synthetic view references are null once the view is destroyed, so the UI switch is
        // skipped then.
        groupQrImage ?: return
        refreshGroup ?: return

        groupQrImage.visibility = View.GONE

        refreshGroup.visibility = View.GONE

        clickBack.visibility = View.VISIBLE
        _pay_success_layout.visibility = View.VISIBLE
        cod_layout.visibility = View.GONE
        _qrcode_center.visibility = View.GONE

        clickBack.text = "${getString(R.string.backTo)}(5 s)"
        countdownStarted = true
        // Cancels a timer from an earlier call so two countdowns never run at once.
        successTimer?.cancel()
        successTimer = Timer()
        val countdown = Ref.IntRef()
        countdown.element = 5
        // With delay 0 the first tick fires at once and shows 4; ticks each second then show 3, 2,
        // 1 and 0, and at 0 the fragment pops, about four seconds after success.
        successTimer?.schedule(CountdownTask(countdown), 0L, 1000)
    }

    private fun payStateChangeView(isTryFetch: Boolean, errorMessage: String?, isBusiness: Boolean = false) {

        if (isTryFetch) {
            Toast.makeText(
                    requireActivity(),
                    errorMessage ?: getString(R.string.net_link_fail),
                    Toast.LENGTH_SHORT
            ).show()

            // refreshCount rises on each manual refresh and on every failed request, so the hint
            // and upload button appear from the first such case on.
            if (refreshCount >= 1) {
                payReturnHint.text = getString(R.string.notGetPayIngo)
                refresh.text = getString(R.string.refreshAgain)
                uploadImage.visibility = View.VISIBLE
            }
        }
        // getPayInfo lowers countdown only after this call returns, so attempts made while it is 5
        // down to 1 each schedule a retry 4000 ms later (retryDelay × 2), and the attempt at 0
        // shows the refresh group instead.
        if (countdown > 0) {
            qrImage ?: return
            qrImage.postDelayed(payInfoRunnable, retryDelay * 2)
        } else if (refreshGroup != null) {
            refreshGroup.visibility = View.VISIBLE
            cod_layout.visibility = View.GONE
            payReturnHint.visibility = View.VISIBLE
        }
    }

    private fun getPayInfo(isRefresh: Boolean = false) {
        // The dialog is shown only for manual refreshes; automatic polls run without it.
        val loadingDialog = LoadingDialog(_mActivity)
        loadingDialog.setCancelable(false)

        if (isRefresh)
            loadingDialog.show()
        // Runs in the fragment's lifecycleScope, so the request is cancelled when the fragment is
        // destroyed.
        lifecycleScope.launchWhenCreated {

            try {
                // Builds a new Retrofit instance for each request, with Gson conversion and the
                // shared OkHttp client.
                val resp = Retrofit.Builder()
                        .client(OKHttpWrapper.getClientInstance())
                        .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                        .baseUrl(fetchCallUrl())
                        .build()
                        .create(PayService::class.java)
                        .getPayReturnInfo(mPno)
                        .awaitFlashResponse(true, true)

                if (loadingDialog.isShowing) loadingDialog.dismiss()

                if (isRefresh) refreshCount++

                if (resp?.code == 1) {
                    val payInfo = resp.data
                    if (payInfo.payment_flag) showPaySuccess()
                    else payStateChangeView(isRefresh, payInfo.message ?: getString(R.string.notGetPayIngo))
                }
            } catch (e: FlashErrorResponse) {
                if (loadingDialog.isShowing) loadingDialog.dismiss()
                // Unlike the success path, this also counts automatic polls.
                refreshCount++
                payStateChangeView(isRefresh, e.errorResponse.message)
            }
            // Runs after every attempt whose exception is caught above, whichever branch ran; a
            // response whose code is not 1 reaches here without scheduling another poll.
            countdown--

        }
    }

    /**
     * Builds a square QR bitmap whose side is the current width of qrImage.
     */
    private class QrCodeRenderer(
            private val data: QrInfoData,
            private val fragment: CodePayFragment
    ) : Runnable {
        override fun run() {
            fragment.qrImage.setImageBitmap(
                    ScanUtil.buildBitmap(
                            data.qrcode,
                            HmsScanBase.QRCODE_SCAN_TYPE,
                            fragment.qrImage.width,
                            fragment.qrImage.width,
                            HmsBuildBitmapOption.Creator().create()
                    )
            )

        }
    }

    /**
     * Runs on the Timer thread; all ticks of one countdown share the same IntRef.
     */
    private inner class CountdownTask constructor(var countdown: Ref.IntRef) : TimerTask() {
        override fun run() {
            // Skips the tick when the fragment or its activity is going away, since the UI update
            // needs both.
            if (!isDetached && !isRemoving && _mActivity != null && !_mActivity!!.isFinishing)
                _mActivity!!.runOnUiThread(CountdownTick())
        }

        private inner class CountdownTick : Runnable {
            override fun run() {
                // Runs on the UI thread, so the decrement and label update happen in step with
                // other view code.
                countdown.element--
                clickBack?.text = "${getString(R.string.backTo)}(${countdown.element} s)"
                if (countdown.element <= 0) {
                    pop()
                    successTimer?.cancel()
                }
            }
        }
    }

}
