/*
 * Shows a payment QR code for a parcel's amount due, then polls a payment-status service until it
 * reports the payment as made, and finally counts down back to the previous screen. initView reads
 * the arguments, draws the code and amount, and starts getPayInfo. A failed or unpaid answer goes
 * through payStateChangeView, which schedules the next poll or, once retryCount runs out, shows
 * the manual refresh controls. refresh and the upload-evidence screen are manual paths to the same
 * outcome, and any confirmed payment ends in showPaySuccess and its countdown timer.
 */
package com.velmebex.express.airpay

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.lifecycleScope
import com.facebook.drawee.view.SimpleDraweeView
import com.velmebex.express.courier.R
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.call.FlashErrorResponse
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.pay.data.PayReturnInfo
import com.velmebex.express.task.data.AirPayInfoData
import com.velmebex.express.util.ParcelTextFormatter
import com.velmebex.express.web.FlashWebActivity
import com.velmebex.payment.api.PayService
import com.velmebex.widget.dialog.LoadingDialog
import com.velmebex.widget.titlebar.TitleBar
import com.huawei.hms.hmsscankit.ScanUtil
import com.huawei.hms.ml.scan.HmsBuildBitmapOption
import com.huawei.hms.ml.scan.HmsScanBase
import org.jetbrains.anko.startActivity
import retrofit2.Retrofit
import java.util.Timer
import java.util.TimerTask
import kotlin.jvm.internal.Ref

/**
 * AirPay
 */
class AirPayFragment : LoggingFragment() {
    /**
     * Poll budget, spent by getPayInfo after each answer; payStateChangeView only schedules
     * another poll while it is above zero.
     */
    private var retryCount = 5
    /**
     * Base poll spacing in ms; the actual delay between polls is interval * 2 = 4000 ms.
     */
    private var interval: Long = 2000

    /**
     * Order id from the QR data, passed to the upload screen as "referenceNo".
     */
    private var reference = ""
    /**
     * Key sent to getPayReturnInfo on every poll.
     */
    private var mPno = ""
    /**
     * Counts answers to manual refreshes; once it is at least 1, payStateChangeView offers
     * "refresh again" and the photo upload.
     */
    private var count = 0
    private var mQrInfoData: AirPayInfoData? = null

    override fun getLayoutRes(): Int {
        return R.layout.fragment_air_pay_fragment_code_pay
    }

    private fun initView() {
        // Nothing is drawn or polled if the "qrcod" argument is missing or is not an
        // AirPayInfoData.
        val qrInfoData = arguments?.getSerializable("qrcod") as? AirPayInfoData
        qrInfoData?.let {
            // Posted so the renderer runs after layout, when the image view has a real width to
            // size the bitmap from.
            view?.findViewById<SimpleDraweeView>(R.id.qrImage)
                ?.post(QrCodeRenderer(it, this))
            view?.findViewById<TextView>(R.id._builder_id)?.text =
                "Biller ID: ${it.order_id}"
            view?.findViewById<TextView>(R.id._pno)?.text =
                getString(R.string.orderId) + ": ${it.pno}"
            reference = it.order_id
            mQrInfoData = it
            mPno = it.pno
            // Starts the first poll; fields are set first because getPayInfo reads mPno.
            getPayInfo()
        }
        arguments?.run {
            // getInt yields 0 when the key is absent, so the amount then shows as the formatted
            // zero value.
            val codAmount = getInt("codAmount")
            view?.findViewById<TextView>(R.id.moneyNumber)?.apply {
                val ssb = SpannableStringBuilder(
                    ParcelTextFormatter.getMoneyText(codAmount).toString()
                )
                // Enlarges the whole formatted amount to 25 dp; the span's end is the full string
                // length.
                ssb.setSpan(
                    AbsoluteSizeSpan(25, true), 0,
                    ParcelTextFormatter.getMoneyText(codAmount).toString().length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                text = ssb
            }
        }
    }

    /**
     * 轮询获取pay info
     */
    private fun getPayInfo(isRefresh: Boolean = false) {
        // The dialog is only shown for refreshes, so background polls stay silent; it cannot be
        // dismissed by the user.
        val loadingDialog = LoadingDialog(_mActivity)
        loadingDialog.setCancelable(false)
        if (isRefresh) {
            loadingDialog.show()
        }
        lifecycleScope.launchWhenCreated {
            try {
                // A fresh Retrofit client is built per call against fetchCallUrl(); a
                // FlashErrorResponse thrown here lands in the catch below.
                val payInfo = Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build()
                    .create(PayService::class.java)
                    .getPayReturnInfo(mPno).awaitFlashResponse(true, true)
                if (loadingDialog.isShowing) {
                    loadingDialog.dismiss()
                }
                if (isRefresh) {
                    count++
                }
                payInfo?.let {
                    // An answer whose code is not 1 produces neither a success nor another poll,
                    // so polling stops there.
                    if (it.code == 1) {
                        val payReturnInfo = payInfo.data
                        if (payReturnInfo.payment_flag) {
                            showPaySuccess()
                        } else {
                            payStateChangeView(
                                isRefresh,
                                payReturnInfo.message ?: getString(R.string.notGetPayIngo)
                            )
                        }
                    }
                }
            } catch (e: FlashErrorResponse) {
                if (loadingDialog.isShowing) {
                    loadingDialog.dismiss()
                }
                payStateChangeView(isRefresh, e.errorResponse.message)
            }
            // Runs after payStateChangeView has already checked the budget. Example: the first
            // poll sees 5 and schedules a retry; polls keep seeing 4, 3, 2, 1; the sixth sees 0
            // and shows the refresh group instead.
            retryCount--
        }
    }

    /**
     * 刷新pay info
     */
    private fun refresh() {
        val loadingDialog = LoadingDialog(_mActivity)
        loadingDialog.setCancelable(false)
        loadingDialog.show()
        lifecycleScope.launchWhenCreated {
            try {
                // Unlike polling, a manual refresh asks getAirPayReturn by order id, always shows
                // the dialog and never spends retryCount.
                val payInfo = Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build()
                    .create(PayService::class.java)
                    .getAirPayReturn(mQrInfoData!!.order_id).awaitFlashResponse(true, true)
                if (loadingDialog.isShowing) {
                    loadingDialog.dismiss()
                }
                // Counted before the result is read, so even the first refresh's message switches
                // the hint and button texts.
                count++
                payInfo?.let {
                    if (it.code == 1) {
                        val payReturnInfo = payInfo.data
                        if (payReturnInfo.payment_flag) {
                            showPaySuccess()
                        } else {
                            payStateChangeView(
                                true,
                                payReturnInfo.message ?: getString(R.string.notGetPayIngo)
                            )
                        }
                    }
                }
            } catch (e: FlashErrorResponse) {
                if (loadingDialog.isShowing) {
                    loadingDialog.dismiss()
                }
                payStateChangeView(true, e.errorResponse.message)
            }
        }
    }

    private fun initListener() {
        view?.findViewById<TextView>(R.id.clickBack)?.setOnClickListener {
            _mActivity.onBackPressed()
            // Cancelled so the pending countdown does not press back a second time.
            successTimer?.cancel()
        }
        // 刷新
        view?.findViewById<TextView>(R.id.refresh)?.setOnClickListener {
            refresh()
        }
        // 上传照片
        view?.findViewById<TextView>(R.id.uploadImage)?.setOnClickListener {
            val uploadAirPayEvidenceFragment = UploadAirPayEvidenceFragment()
            val bundle = Bundle().apply {
                putSerializable("referenceNo", reference)
                putSerializable("qrInfoData", mQrInfoData)
            }
            uploadAirPayEvidenceFragment.arguments = bundle
            // Request code 11; the upload screen's reply arrives in onFragmentResult.
            startForResult(uploadAirPayEvidenceFragment, 11)
        }
        view?.findViewById<TitleBar>(R.id.titleBar)?.back?.setOnClickListener { _mActivity.onBackPressed() }
        view?.findViewById<TitleBar>(R.id.titleBar)?.tvRight?.setOnClickListener {
            requireActivity().startActivity<FlashWebActivity>(
                FlashWebActivity.WEB_PARAM_URL to fetchCallUrl(false, "sop") + "#/FAQ"
            )
        }
    }

    private var successTimer: Timer? = null

    @SuppressLint("SetTextI18n")
    private fun showPaySuccess() {
        // Reports success to the screen that opened this one with an empty bundle.
        setFragmentResult(0, Bundle())
        // Skips the view changes and the countdown when the layout is no longer available.
        if (view?.findViewById<Group>(R.id.groupQrImage) != null) {
            view?.findViewById<Group>(R.id.groupQrImage)?.visibility = View.GONE
            view?.findViewById<Group>(R.id.refreshGroup)?.visibility = View.GONE
            view?.findViewById<TextView>(R.id.clickBack)?.visibility = View.VISIBLE
            view?.findViewById<TextView>(R.id.paySuccess)?.visibility = View.VISIBLE
            view?.findViewById<Group>(R.id.cod_layout)?.visibility = View.GONE
            view?.findViewById<ImageView>(R.id._qrcode_center)?.visibility = View.GONE

            view?.findViewById<TextView>(R.id.clickBack)?.text = getString(R.string.backTo) + "(5 s)"
            successTimer = Timer()
            val remainingSeconds = Ref.IntRef()
            remainingSeconds.element = 5
            // First tick fires immediately, then every 1000 ms, each one run on the UI thread by
            // CountdownTick.
            successTimer?.schedule(CountdownTask(this, remainingSeconds), 0, 1000)
        }
    }

    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        // Any non-null reply, such as from the evidence upload, is treated as a confirmed payment.
        if (data != null) {
            showPaySuccess()
        }
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        initView()
        initListener()
    }

    private fun payStateChangeView(
        hasRefresh: Boolean,
        errorMsg: String?,
        isPaidCod: Boolean = false,
    ) {
        // Only manual refreshes toast the message; background polls fail silently.
        if (hasRefresh) {
            val message = errorMsg ?: getString(R.string.net_link_fail)
            val toast = Toast.makeText(requireActivity(), message, Toast.LENGTH_SHORT)
            toast.show()

            if (count >= 1) {
                view?.findViewById<TextView>(R.id.payReturnHint)?.text = getString(
                    R.string.notGetPayIngo)
                view?.findViewById<TextView>(R.id.refresh)?.text =
                    getString(R.string.refreshAgain)
                view?.findViewById<TextView>(R.id.uploadImage)?.visibility = View.VISIBLE
            }
        }
        if (retryCount > 0) {
            // Stops polling once the view is gone, since the delayed call is posted on this view.
            if (view?.findViewById<SimpleDraweeView>(R.id.qrImage) == null) {
                return
            }
            view?.findViewById<SimpleDraweeView>(R.id.qrImage)?.postDelayed({
                getPayInfo()
            }, interval * 2)
        } else {
            // With retries used up, the user is left with manual refresh in place of the amount
            // section.
            view?.findViewById<Group>(R.id.refreshGroup)?.visibility = View.VISIBLE
            view?.findViewById<Group>(R.id.cod_layout)?.visibility = View.GONE
            view?.findViewById<TextView>(R.id.payReturnHint)?.visibility = View.VISIBLE
        }
    }

    /**
     * Holds the fragment and reads its view when run, so it draws nothing if the view has gone by
     * then.
     */
    private class QrCodeRenderer(
        private val data: AirPayInfoData,
        private val fragment: AirPayFragment
    ) : Runnable {

        override fun run() {
            // The QR bitmap is square, sized to the view's width
            fragment.view?.findViewById<SimpleDraweeView>(R.id.qrImage)?.setImageBitmap(
                ScanUtil.buildBitmap(
                    data.qr_code,
                    HmsScanBase.QRCODE_SCAN_TYPE,
                    fragment.view!!.findViewById<SimpleDraweeView>(R.id.qrImage).width,
                    fragment.view!!.findViewById<SimpleDraweeView>(R.id.qrImage).width,
                    HmsBuildBitmapOption.Creator().create()
                )
            )
        }
    }

    /**
     * Runs on the Timer's background thread; the counter lives in a shared IntRef so every tick
     * decrements the same value.
     */
    private class CountdownTask(
        private val fragment: AirPayFragment,
        private val remainingSeconds: Ref.IntRef
    ) : TimerTask() {

        override fun run() {
            // Ticks are dropped while the fragment is detached or being removed.
            val safeFragment = fragment.takeIf { !it.isDetached && !it.isRemoving } ?: return
            // Views may only be touched on the main thread, so the tick is handed to
            // runOnUiThread, and only while the activity is not finishing.
            safeFragment._mActivity?.takeIf { !it.isFinishing }?.runOnUiThread(
                CountdownTick(this)
            )
            if (fragment.isDetached || fragment.isRemoving || fragment._mActivity?.isFinishing != false) {
                return
            }
        }

        private class CountdownTick(
            private val task: CountdownTask
        ) : Runnable {

            override fun run() {
                // Starting from 5, the ticks at 0, 1, 2, 3 and 4 s show 4, 3, 2, 1 and 0 seconds;
                // the last one navigates back.
                task.remainingSeconds.element--
                val clickBackView = task.fragment.view?.findViewById<TextView>(R.id.clickBack)
                if (clickBackView != null) {
                    clickBackView.text = task.fragment.getString(R.string.backTo) +
                        "(${task.remainingSeconds.element} s)"
                }
                if (task.remainingSeconds.element <= 0) {
                    // Goes back once, then cancels the timer so no further ticks arrive.
                    task.fragment._mActivity.onBackPressed()
                    task.fragment.successTimer?.cancel()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the countdown so it cannot fire after the fragment is destroyed.
        successTimer?.cancel()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
