/*
 * Shows one delivery task's details and lets the courier mark it, transfer it, call or text the
 * recipient, and go on to the signer screen. The task object lives on the hosting DeliveryActivity
 * as mDeliveryData: onViewPrepared loads it from the fragment arguments, and every handler reads
 * and changes that same object. After each change, refreshViews redraws the screen from it.
 * Results come back through onActivityResult for the mark screen and onFragmentResult for the
 * signer screen. Both set RESULT_OK on the activity so its caller can reload.
 */
package com.velmebex.express.delivery

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.text.Html
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import com.velmebex.courier.app.R
import com.velmebex.express.call.CallReporter
import com.velmebex.express.call.ContactPositionCategory
import com.velmebex.express.configuration.data.ConfigItem
import com.velmebex.express.configuration.data.ContactItem
import com.velmebex.express.delivery.basetag.BaseTagFragment
import com.velmebex.express.helper.DeliveryHelper
import com.velmebex.express.main.CourierShellActivity
import com.velmebex.express.pickup.adapter.MessageAdapter
import com.velmebex.express.task.data.stampToDate
import com.velmebex.express.task.data.DeliveryAward
import com.velmebex.express.task.data.DeliveryData
import com.velmebex.express.util.ParcelTextFormatter
import com.velmebex.express.util.getCallString
import com.velmebex.express.util.DateTimeUtils.getStandardDate
import com.velmebex.express.util.startCall
import com.velmebex.express.util.toMessageView
import com.velmebex.express.web.FlashWebActivity
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.analytics2.Analytics
import com.velmebex.call.listener.CallStateListener
import com.velmebex.view.click.clickWithTrigger
import com.velmebex.util.TimeFormatter
import com.velmebex.widget.countdown.ContactCountDownView
import com.velmebex.widget.dialog.HintDialog
import com.velmebex.widget.titlebar.TitleBar

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.jetbrains.anko.internals.AnkoInternals

/**
 * Also acts as a CallReporter for the courier position, giving the call layer the parcel number
 * and channel of the open task.
 */
open class DeliveryFragment : BaseTagFragment(), CallReporter {
    companion object {
        /**
         * Request code for the mark screen, opened with startActivityForResult and handled in
         * onActivityResult.
         */
        private const val REQUEST_CODE_MARK = 10001
        /**
         * Request code for SignerFragment, opened with startForResult and handled in
         * onFragmentResult.
         */
        const val REQUEST_CODE_SIGNER = 10002
        private const val REQUEST_CODE_UNUSED = 10003
        /**
         * Arguments key under which a serialized DeliveryData is expected.
         */
        const val DELIVERY_DATA_KEY = "deliveryData"
    }

    override fun getChannel(): Int {
        return 1
    }

    /**
     * Always answers false without looking at the contact item.
     */
    override suspend fun reportCall(item: ContactItem): Boolean {
        return false
    }

    override fun getPositionCategory(): ContactPositionCategory = ContactPositionCategory.POSITION_COURIER

    /**
     * Prefers recent_pno and falls back to pno. Returns null when the host is not a
     * DeliveryActivity or holds no data.
     */
    override fun getCurrentPno(): String? {
        return (_mActivity as? DeliveryActivity)?.mDeliveryData?.recent_pno
            ?: (_mActivity as? DeliveryActivity)?.mDeliveryData?.pno
    }

    override fun getLayoutRes() = R.layout.fragment_delivery
    /**
     * Order matters here: the telephony manager and task data must be in place before refreshViews
     * and the listeners read them.
     */
    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(view, savedInstanceState)
        mTelephonyManager = _mActivity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        (_mActivity as? DeliveryActivity)?.mDeliveryData = arguments?.getSerializable(DELIVERY_DATA_KEY) as? DeliveryData
        // Without task data the activity is closed and nothing else runs. Later handlers rely on
        // this when they use mDeliveryData!! without checks.
        if ((_mActivity as? DeliveryActivity)?.mDeliveryData == null) {
            _mActivity.finish()
            return
        }
        refreshViews()
        initListener()
        // RESULT_OK is set as soon as the screen opens, not only after a change.
        _mActivity.setResult(Activity.RESULT_OK)
    }

    fun initListener() {
        requireView().findViewById<TitleBar>(R.id.title).back.setOnClickListener {
            _mActivity.finish()
        }

        // The confirm button is handled by PreCallClickListener, which gets this fragment.
        requireView().findViewById<TextView>(R.id.tv_delivery_confrim).clickWithTrigger(block = PreCallClickListener(this))

        requireView().findViewById<TextView>(R.id.tv_mark).setOnClickListener {
            // Opens DeliveryTagFragment inside CourierShellActivity, passing the task id, delivery
            // id, phone and the whole DeliveryData. The outcome arrives in onActivityResult under
            // REQUEST_CODE_MARK.
            startActivityForResult(
                AnkoInternals.createIntent(
                    requireActivity(), CourierShellActivity::class.java, arrayOf<Pair<String, Any?>>(
                        "fragment_class_name" to DeliveryTagFragment::class.java.canonicalName,
                        "params" to Bundle().apply {
                            putString("task_id", (_mActivity as DeliveryActivity).mDeliveryData!!.recent_pno)
                            putInt("deliveryId", (_mActivity as DeliveryActivity).mDeliveryData!!.id)
                            putString("dstPhone", (_mActivity as DeliveryActivity).mDeliveryData!!.dst_phone)
                            putSerializable("deliveryData", (_mActivity as? DeliveryActivity)?.mDeliveryData!!)
                        }
                    )
                ), REQUEST_CODE_MARK
            )
        }

        requireView().findViewById<TextView>(R.id.tv_transfer).setOnClickListener {
            DeliveryHelper.getDeliveryService().toTransfer(
                _mActivity,
                (_mActivity as DeliveryActivity).mDeliveryData!!.recent_pno
            )
        }

        requireView().findViewById<FrameLayout>(R.id.ll_message).setOnClickListener {
            showSmsTemplateDialog()
        }
        // Asks before dialling. If the stored number contains "ext" (in any case) or the second
        // marker string, the dialog shows the full raw number under a hint, so the courier can see
        // the extension part. Otherwise it shows a plain confirm text.
        requireView().findViewById<FrameLayout>(R.id.ll_call).setOnClickListener {
            val hintDialog = HintDialog(_mActivity)
            val call = (_mActivity as DeliveryActivity).mDeliveryData!!
            hintDialog.setMessage(
                if ((call.dst_phone.contains("ext", true) || call.dst_phone.contains("ต่อ") == true)) "${resources.getString(
                    R.string.hintPhone
                )}\n ${call.dst_phone}"
                else resources.getString(
                    R.string.confirm_call
                )
            )

            hintDialog.setListener(object : HintDialog.ButtonClickListener {
                override fun leftClick() {
                    Analytics.report("dial_task", null)
                    // getCallString converts the stored dst_phone into the string handed to
                    // startCall.
                    val originNumber =
                        getCallString((_mActivity as DeliveryActivity).mDeliveryData!!.dst_phone)
                    startCall(originNumber, _mActivity)
                    timber.log.Timber.i("[phone log] click delivery call ! [phone:$originNumber]")
                    // The call-state listener is registered only after the call has started, and
                    // it is kept in mFlashPhoneStateListener.
                    mFlashPhoneStateListener = CallStateListener.setCallListener { }
                    mTelephonyManager?.listen(mFlashPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
                }

                override fun rightClick() {
                }
            })
            hintDialog.show()
        }
    }

    /**
     * Redraws every field from mDeliveryData. It is called on open and after each returned result,
     * so it must set every view both ways, never only on.
     */
    @SuppressLint("SetTextI18n")
    private fun refreshViews() {
        (_mActivity as? DeliveryActivity)?.mDeliveryData?.run {
            // Stops drawing when the fragment is detached or the activity is gone or finishing,
            // because a result can arrive after that.
            if (isDetached || _mActivity == null || _mActivity.isFinishing)
                return@run
            // The red flag shows only for an abnormal task that is still open (state 0). Every
            // other case gets green.
            view?.findViewById<TextView>(R.id.flagDelivery)
                ?.setBackgroundResource(
                    if (state == 0 && abnormal)
                        R.drawable.bg_flag_red
                    else
                        R.drawable.bg_flag_green
                )
            view?.findViewById<TextView>(R.id.tv_orderid)?.text = pno_display
            view?.findViewById<TextView>(R.id.tv_user_name)?.text = dst_name
            view?.findViewById<TextView>(R.id.tv_address)?.text =
                ParcelTextFormatter.getStandAddress(
                    dst_province_name,
                    dst_city_name,
                    dst_district_name,
                    dst_detail_address
                )
            view?.findViewById<View>(R.id.line)?.visibility =
                if (abnormal) View.VISIBLE else View.GONE
            view?.findViewById<TextView>(R.id.flagException)?.visibility =
                if (abnormal && state == 0) View.VISIBLE else View.GONE
            // Builds the mark text when marker_category_text is set. The rejection text is added
            // only for marker_category 2, and the formatted desired_at only for category 70. For
            // example, "Refused", category 2 and rejection "Damaged" give "Refused Damaged". With
            // category 70 and a desired_at, the result is "Refused " followed by the date. A null
            // marker text gives "".
            view?.findViewById<TextView>(R.id.tv_abnormal_name)?.text = if (marker_category_text != null) "${marker_category_text} ${if (rejection_category_text != null) {
                if (marker_category == 2) rejection_category_text else ""
            } else ""}${if (desired_at != null && marker_category == 70) getStandardDate(desired_at!!) else ""}" else ""
            view?.findViewById<TextView>(R.id.cod)?.visibility =
                if (cod_enabled) View.VISIBLE else View.GONE
            // A cod_amount of 0 or less shows an empty string instead of a formatted zero.
            view?.findViewById<TextView>(R.id.codNumber)
                ?.let { it.text = cod_amount.takeIf { it > 0 }?.let { amount -> ParcelTextFormatter.getMoneyText(amount) } ?: "" }
            view?.findViewById<ImageView>(R.id.delivery_flag)?.visibility =
                if (this.state == 1) View.VISIBLE else View.GONE
            // Transfer and mark can be used only while the task is open (state 0).
            view?.findViewById<TextView>(R.id.tv_transfer)?.isEnabled = this.state == 0
            view?.findViewById<TextView>(R.id.tv_mark)?.isEnabled = this.state == 0
            // Confirm needs state 0. Category 2 also needs exchange_enabled, and category 3 also
            // needs receipt_pickup_enabled. Any other category needs only state 0. For example,
            // state 0, category 3 and receipt_pickup_enabled false gives a disabled button.
            view?.findViewById<TextView>(R.id.tv_delivery_confrim)?.isEnabled =
                this.state == 0 && (
                    (this.delivery_category == 2 && this.exchange_enabled ) ||
                        this.delivery_category != 2
                    ) && (this.delivery_category != 3 ||
                    (this.receipt_pickup_enabled && this.delivery_category == 3))
            view?.findViewById<TextView>(R.id.realityPay)?.visibility =
                if (returned) View.VISIBLE else View.GONE
            view?.findViewById<TextView>(R.id.collectPay)?.text =
                if (returned) ParcelTextFormatter.getMoneyText(returned_parcel_amount) else ""
            view?.findViewById<TextView>(R.id.deduction)?.visibility =
                if (returned) View.VISIBLE else View.GONE
            view?.findViewById<TextView>(R.id.deductionsAmount)?.text =
                ParcelTextFormatter.getMoneyText(deductions_amount)
            view?.findViewById<TextView>(R.id.arrivalPay)?.visibility =
                if (returned) View.VISIBLE else View.GONE
            view?.findViewById<TextView>(R.id.deductedReturnedAmount)?.text =
                ParcelTextFormatter.getMoneyText(deducted_returned_amount)

            // These run after the returned-based settings above, so display_express_fee alone
            // decides the final visibility of these six amount views.
            view?.findViewById<TextView>(R.id.arrivalPay)?.visibility = if (this.display_express_fee == true) View.VISIBLE else View.GONE
            view?.findViewById<TextView>(R.id.deduction)?.visibility = if (this.display_express_fee == true) View.VISIBLE else View.GONE
            view?.findViewById<TextView>(R.id.realityPay)?.visibility = if (this.display_express_fee == true) View.VISIBLE else View.GONE
            view?.findViewById<TextView>(R.id.deductedReturnedAmount)?.visibility = if (this.display_express_fee == true) View.VISIBLE else View.GONE
            view?.findViewById<TextView>(R.id.deductionsAmount)?.visibility = if (this.display_express_fee == true) View.VISIBLE else View.GONE
            view?.findViewById<TextView>(R.id.collectPay)?.visibility = if (this.display_express_fee == true) View.VISIBLE else View.GONE


            // The settlement label is purple only for returned tasks with settlement_category 2.
            // It is hidden unless the task is returned or COD.
            view?.findViewById<TextView>(R.id.payType)
                ?.text = if (returned) settlement_category_text else getString(R.string.nowPay)
            view?.findViewById<TextView>(R.id.payType)
                ?.setBackgroundResource(if (returned && settlement_category == 2) R.drawable.bg_flag_purple else R.drawable.bg_flag_green)
            view?.findViewById<TextView>(R.id.payType)?.visibility =
                if (returned || cod_enabled) View.VISIBLE else View.GONE
            // requireView throws if the view is gone, unlike the view?.-based lines above.
            requireView().findViewById<TextView>(R.id._credit_pay).visibility =
                if (credit_payment_flag) View.VISIBLE else View.GONE
            // The deadline and contact countdown appear only for tasks with countdown_enabled. The
            // else branch hides both and stops the countdown, so an older timer cannot keep
            // running.
            if (countdown_enabled) {
                val deliverDeadline = requireView().findViewById<TextView>(R.id.deliverDeadline)
                deliverDeadline.visibility = View.VISIBLE
                when {
                    // For an open task, the label starts as red "Today". It is then replaced only
                    // when desired_at is set: it is hidden unless desired_at falls on today.
                    state == 0 -> {
                        deliverDeadline.text = "Today"
                        deliverDeadline.setTextColor(resources.getColor(R.color.color_ff01))
                        deliverDeadline.run {
                            desired_at?.run {
                                // desired_at is in epoch seconds, hence the ×1000 for DateUtils,
                                // which takes milliseconds.
                                if (DateUtils.isToday(desired_at!! * 1000)) {
                                    visibility = View.VISIBLE

                                    text =
                                        if (System.currentTimeMillis() / 1000 > desired_at!!) {
                                            "Time out"
                                        } else {
                                            "Today " + TimeFormatter.getTodayHMTime(desired_at!!)
                                        }
                                } else {
                                    visibility = View.GONE
                                }
                            }
                        }
                    }
                    else -> {
                        // For finished tasks, finished_at (seconds, stored as Double) is truncated
                        // to a Long and shown as today's time in black.
                        deliverDeadline.text = "Today ${TimeFormatter.getTodayHMTime(finished_at.toLong())}"
                        deliverDeadline.setTextColor(Color.BLACK)
                    }
                }


                val pno = (recent_pno ?: this.pno)
                // The countdown update is suspending, so it runs in the fragment's lifecycle scope
                // once the fragment is at least CREATED.
                this@DeliveryFragment.lifecycleScope.launchWhenCreated {
                    updateContactCountdown(this@run, pno, this@run)
                }
                val deliveryContactCountdown = requireView().findViewById<ContactCountDownView>(R.id.deliveryContactCountdown)
                deliveryContactCountdown.setOnClickListener {
                    // The countdown opens the dispatch SOP page only while it shows underlined
                    // text. Other taps do nothing.
                    if (deliveryContactCountdown.isUnderlineText()) {
                        AnkoInternals.internalStartActivity(
                            requireActivity(),
                            FlashWebActivity::class.java,
                            arrayOf<Pair<String, Any?>>(FlashWebActivity.WEB_PARAM_URL to (fetchCallUrl(false, "sop") + "#/dispatch_sop"))
                        )
                    }
                }
            } else {
                val deliveryContactCountdown = requireView().findViewById<ContactCountDownView>(R.id.deliveryContactCountdown)
                deliveryContactCountdown.visibility = View.GONE
                deliveryContactCountdown.stopCountDown()
                requireView().findViewById<TextView>(R.id.deliverDeadline).visibility = View.GONE
            }
        }

        // The store tip is only ever shown here, never hidden again.
        DeliveryHelper.getDeliveryService().getUserInfo()?.let {
            if (it.pick_up_store_enabled == true) {
                requireView().findViewById<TextView>(R.id._ushop_tips).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Any result, whatever its request code, ends in refreshViews.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_MARK && resultCode == Activity.RESULT_OK) {
            // A mark result without "markText" is dropped before the task is changed or the result
            // is set.
            val markText = data?.getStringExtra("markText") ?: return
            (_mActivity as? DeliveryActivity)?.mDeliveryData?.let {
                it.abnormal = true
                // A missing "markId" is stored as -1.
                it.marker_category = data.extras?.getInt("markId", -1) ?: -1
                it.marker_category_text = markText
                // A "modifyTime" of 0 or less becomes null, so refreshViews shows no date for it.
                it.desired_at = (data.extras?.getLong("modifyTime", 0L) ?: 0L).let { if (it > 0) it else null }
                // A missing or differently typed "rejectReason" clears both rejection fields to
                // null.
                val item = data.extras?.getSerializable("rejectReason") as? ConfigItem
                it.rejection_category = item?.id
                it.rejection_category_text = item?.text
            }

            _mActivity.setResult(Activity.RESULT_OK)
        }
        refreshViews()
    }

    /**
     * A successful signer result marks the task done locally: state 1 and finished_at set to the
     * current time in seconds.
     */
    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        if (requestCode == REQUEST_CODE_SIGNER && resultCode == Activity.RESULT_OK) {
            (_mActivity as? DeliveryActivity)?.mDeliveryData?.state = 1
            (_mActivity as? DeliveryActivity)?.mDeliveryData?.finished_at = (System.currentTimeMillis() / 1000).toDouble()

            DeliveryHelper.getDeliveryService().finishOneTask()
            _mActivity.setResult(Activity.RESULT_OK)

            (data?.getSerializable("deliveryAward") as? DeliveryAward)?.let {
                // The award task is posted 300 ms later on the decor view, and only when prompt is
                // set and royalty_amount is positive.
                if (it.prompt && it.royalty_amount > 0) {
                    _mActivity.window.decorView.postDelayed(com.velmebex.express.delivery.RoyaltyDialogTask(it), 300)
                }
            }
        }
        refreshViews()
    }

    internal class RoyaltyDialogTask(private val royaltyData: DeliveryAward) : Runnable {

        override fun run() {
        }
    }

    /**
     * Confirm dialog whose right button dials the recipient, following the same call path as the
     * call button. The left button only closes.
     */
    internal fun dailePhone(message: String) {
        val hintDialog = HintDialog(_mActivity)
        hintDialog.hintView.findViewById<TextView>(R.id.btn_left).setBackgroundResource(R.drawable.cancel_bg)
        hintDialog.hintView.findViewById<TextView>(R.id.btn_right).setBackgroundResource(R.drawable.confrim_bg)
        hintDialog.setMessage(message)
        hintDialog.setButtonMessage(getString(R.string.cancel), getString(R.string.dial_number))
        hintDialog.setListener(object : HintDialog.ButtonClickListener {
            override fun rightClick() {
                Analytics.report("dial_task", null)
                val originNumber =
                    getCallString((_mActivity as DeliveryActivity).mDeliveryData!!.dst_phone)
                startCall(originNumber, _mActivity)
                timber.log.Timber.i("[phone log] click delivery call ! [phone:$originNumber]")
                mFlashPhoneStateListener = CallStateListener.setCallListener { }
                mTelephonyManager?.listen(mFlashPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
            }

            override fun leftClick() {
            }
        })
        hintDialog.show()
    }

    /**
     * The left button goes to the signer with the SMS flag set; the right button dials the
     * recipient again.
     */
    internal fun showVoteToConfirmDialog(message: String) {
        val hintDialog = HintDialog(_mActivity)
        hintDialog.hintView.findViewById<TextView>(R.id.btn_left).setBackgroundResource(R.drawable.cancel_bg)
        hintDialog.hintView.findViewById<TextView>(R.id.btn_right).setBackgroundResource(R.drawable.confrim_bg)
        hintDialog.setMessage(message)
        hintDialog.setButtonMessage(getString(R.string.vote_to_confirm), getString(R.string.dial_again))
        hintDialog.setListener(object : HintDialog.ButtonClickListener {
            override fun leftClick() {
                toSignerFragment(true)
            }

            override fun rightClick() {
                Analytics.report("dial_task", null)
                val originNumber =
                    getCallString((_mActivity as DeliveryActivity).mDeliveryData!!.dst_phone)
                startCall(originNumber, _mActivity)
                timber.log.Timber.i("[phone log] click delivery call ! [phone:$originNumber]")
                mFlashPhoneStateListener = CallStateListener.setCallListener { }
                mTelephonyManager?.listen(mFlashPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
            }
        })
        hintDialog.show()
    }

    /**
     * Open so subclasses can replace it. The left button skips calling and goes to the signer with
     * the SMS flag set; the right button dials.
     */
    internal open fun showNoNeedToCallDialog() {
        val hintDialog = HintDialog(_mActivity)
        hintDialog.setMessage(getString(R.string.the_platform_requires_that_the_package))
        hintDialog.setButtonMessage(
            getString(R.string.no_need_to_call_to_confirm),
            getString(R.string.dial_number)
        )
        hintDialog.setListener(object : HintDialog.ButtonClickListener {
            override fun leftClick() {
                toSignerFragment(true)
            }

            override fun rightClick() {
                Analytics.report("dial_task", null)
                val originNumber =
                    getCallString((_mActivity as DeliveryActivity).mDeliveryData!!.dst_phone)
                startCall(originNumber, _mActivity)
                timber.log.Timber.i("[phone log] click delivery call ! [phone:$originNumber]")
                mFlashPhoneStateListener = CallStateListener.setCallListener { }
                mTelephonyManager?.listen(mFlashPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
            }
        })
        hintDialog.show()
    }

    /**
     * One-button warning dialog in which the notice is drawn red through HTML. callback runs only
     * on the left (confirm) button, since the right label is empty and hintCancelView is called.
     */
    private fun showParcelBrokenDialog(callback: () -> Unit) {
        val builder = HintDialog(_mActivity)
        builder.hintView.findViewById<TextView>(R.id.hint_message).text = Html.fromHtml(
            "<font color='red'>${builder.context.getString(R.string.please_tell_customer_parcel_has_been_broken)}</font>,${builder.context.getString(
                R.string.please_transfer_account_in_24
            )}"
        )

        builder.hintView.findViewById<TextView>(R.id._title).visibility = View.VISIBLE
        builder.hintView.findViewById<TextView>(R.id._title)
            .setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.waring, 0, 0)
        builder.setButtonMessage(getString(R.string.confirm), "")
        builder.hintCancelView()
        builder.setListener(object : HintDialog.ButtonClickListener {
            override fun leftClick() {
                callback()
            }

            override fun rightClick() {
            }
        })
        builder.show()
    }

    /**
     * When customer_claim_enabled is true, the broken-parcel warning must be confirmed before the
     * signer opens. Otherwise the signer opens at once.
     */
    internal fun toSignerFragment(isNeedSendMessage: Boolean = false) {
        if ((_mActivity as DeliveryActivity).mDeliveryData!!.customer_claim_enabled == true) {
            showParcelBrokenDialog {
                startSignerFragment(isNeedSendMessage)
            }
        } else {
            startSignerFragment(isNeedSendMessage)
        }
    }

    private fun startSignerFragment(isNeedSendMessage: Boolean) {
        // The signer's result comes back through onFragmentResult under REQUEST_CODE_SIGNER.
        startForResult(SignerFragment().apply { setMIsNeedSendMessage(isNeedSendMessage) }, REQUEST_CODE_SIGNER)
    }

    /**
     * A tapped row at position p sends messageList[p] from the SMS_Templates array. So the row
     * order must match that array.
     */
    internal fun showSmsTemplateDialog() {
        val messageList = resources.getStringArray(R.array.SMS_Templates)
        val builder = AlertDialog.Builder(_mActivity).create()
        val layout = LayoutInflater.from(_mActivity).inflate(R.layout.dialog_message_view, null)
        builder.setView(layout)
        // run returns the same ListView, which lets setOnItemClickListener be chained onto it.
        layout.findViewById<ListView>(R.id.lvMessagetype).run {
            adapter = MessageAdapter()
            layout.findViewById<ListView>(R.id.lvMessagetype)
        }.setOnItemClickListener { _, view, position, id ->
            Analytics.report("delivery_sms", Bundle().apply {
                // If stampToDate throws, the raw millisecond time is reported under a different
                // key.
                try {
                    putString("start_time", stampToDate(System.currentTimeMillis()))
                } catch (e: Exception) {
                    putString("start_time_origin", System.currentTimeMillis().toString())
                }

                // The template is reported 1-based: the first row gives "1".
                putString("sms_template", (position + 1).toString())
            })

            if (builder.isShowing) {
                builder.dismiss()
            }
            val originNumber =
                getCallString((_mActivity as DeliveryActivity).mDeliveryData!!.dst_phone)
            toMessageView(originNumber, messageList[position], _mActivity)
        }

        // This choice opens the message screen with an empty body.
        layout.findViewById<TextView>(R.id.noChoseTemplete).setOnClickListener {
            if (builder.isShowing) {
                builder.dismiss()
            }
            val originNumber =
                getCallString((_mActivity as DeliveryActivity).mDeliveryData!!.dst_phone)
            toMessageView(originNumber, "", _mActivity)
        }

        builder.show()

    }


    /**
     * Returns true if any call lasting 2 or more is found, checking the local history for text
     * first. The server history for text2 is fetched only when the local one has none. For
     * example, local durations [0, 1] lead to a server lookup, and server durations [3] then
     * return true.
     */
    open suspend fun isSelfRaise(text: String, text2: String): Boolean {
        val count = withContext(Dispatchers.Default) {
            queryLocalCallHistory(text)
        }

        if (count.filter { it.duration >= 2 }.size > 0) {
            return true
        } else {
            val serverCount = getServerCallHistory(text2)
            if (serverCount.filter { it.duration >= 2 }.size > 0) {
                return true
            }
        }

        return false
    }

}
