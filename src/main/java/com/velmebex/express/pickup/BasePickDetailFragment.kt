/*
 * Runs the pickup task detail screen, which reads and writes its task state through fields of the
 * host PickupActivity (mPickTaskDetail, mPickupDetail, mQuickPickupDetail, mType6PickDetail and
 * the type four and five details) instead of keeping its own copy. onViewPrepared stores the task
 * from the arguments, then setViewData fills the fixed task fields, initListener wires the buttons
 * and getPickDetail fetches parcel counts and amounts, which detailDisplay draws. Completing a
 * task goes through pickComplete, then completeSuccess, then a refetch with the award lookup. The
 * back button and the system back key each pick a confirmation dialog by task kind and state. As a
 * CallReporter the fragment also reports calls made to the sender's number.
 */
package com.velmebex.express.pickup

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.velmebex.analytics2.Analytics
import com.velmebex.award.api.AwardService
import com.velmebex.call.listener.CallStateListener
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.call.FlashErrorResponse
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.call.CallReporter
import com.velmebex.express.call.ContactPositionCategory
import com.velmebex.express.call.ContactTicketCategory
import com.velmebex.express.configuration.data.ContactItem
import com.velmebex.express.courier.R
import com.velmebex.express.login.Login
import com.velmebex.express.main.CourierShellActivity
import com.velmebex.express.pickup.adapter.MessageAdapter
import com.velmebex.express.task.data.stampToDate
import com.velmebex.express.task.DeliverTaskService
import com.velmebex.express.task.TaskService
import com.velmebex.express.task.data.PickupData
import com.velmebex.express.task.data.ReportCallBody
import com.velmebex.express.task.data.ReportCallItem
import com.velmebex.express.task.data.SHIP_ID
import com.velmebex.express.user.UserDataServiceFileImpl
import com.velmebex.express.util.ParcelTextFormatter
import com.velmebex.express.util.getCallString
import com.velmebex.express.util.getFilterPhone
import com.velmebex.express.util.startCall
import com.velmebex.express.util.toMessageView
import com.velmebex.express.web.FlashWebActivity
import com.velmebex.util.TimeFormatter
import com.velmebex.widget.dialog.AwardDialog
import com.velmebex.widget.dialog.HintDialog
import com.velmebex.widget.dialog.LoadingDialog
import com.velmebex.widget.input.DensityUtils.getSp
import com.velmebex.express.update.R as UpdateR
import kotlinx.android.synthetic.main.fragment_pick_detail.*
import kotlinx.android.synthetic.main.hint_complete_view.view.*
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.alert
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.textColor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Open base for pickup detail screens: subclasses supply the three empty navigation hooks and may
 * override detail drawing, fetching, completion and award display, while this class keeps the
 * shared flow and back-key rules.
 */
open class BasePickDetailFragment : LoggingFragment(), CallReporter {

    /**
     * Assigned in onViewPrepared; hintSendPhone uses it to register a call-state listener and
     * onDestroy uses it to unregister, so neither may run before the view is prepared.
     */
    private lateinit var mTelephonyManager: TelephonyManager
    /**
     * Stays null until the user confirms a call in hintSendPhone; each later call replaces it with
     * a fresh listener, and onDestroy detaches only the one held here.
     */
    private var callStateListener: CallStateListener? = null
    /**
     * Every subclass inflates the same detail layout unless it overrides this.
     */
    override fun getLayoutRes(): Int {
        return R.layout.fragment_pick_detail;
    }


    /**
     * Hook left empty here; it runs when tvPickup is tapped and when the type six completion
     * dialog is confirmed, so a subclass that does not override it makes both do nothing.
     */
    protected open fun toPickupParcel() {
    }

    /**
     * Hook left empty here; it runs when the collected-parcel count row (parcelNumber) is tapped.
     */
    protected open fun toDisplayPickupList() {
    }

    /**
     * Hook left empty here; it runs when the not-collected count row (unPickupNumber) is tapped.
     */
    protected open fun toDisplayUnPickList() {
    }

    /**
     * Asks before leaving a quick pickup that is not yet finished: the left button only closes the
     * dialog, while the right button closes it and finishes the activity; the close icon is hidden
     * but still takes up its space.
     */
    private fun showBackConfirmDialog() {
        // Declared before alert() so the click lambdas can capture it; it holds the dialog once
        // show() returns, and a button can only be tapped after that.
        var his: DialogInterface? = null
        his = requireActivity().alert {
            customView = LayoutInflater.from(context)
                .inflate(R.layout.hint_complete_view, null).apply {
                    tv_hint.text = getString(R.string.current_customer_not_received_hint)
                    left_btn.setOnClickListener { his?.dismiss() }
                    right_btn.setOnClickListener {
                        his?.dismiss()
                        _mActivity.finish()
                    }
                    close.visibility = View.INVISIBLE
                }
        }.show()
    }

    /**
     * Back-button handling for pickup category 6. It asks for completion only when the task has
     * started, is in state 1 and has a type six detail with a parcel list; in every other case it
     * finishes the activity at once.
     */
    private fun hintCompleteT6Task() {
        if (_mActivity is PickupActivity
            && (_mActivity as? PickupActivity)?.mPickTaskDetail?.start_enabled == true
            && (_mActivity as? PickupActivity)?.mType6PickDetail != null
            && (_mActivity as? PickupActivity)?.mType6PickDetail!!.parcel_info_list != null
            && (_mActivity as? PickupActivity)?.mPickTaskDetail?.state == 1
        ) {
            // Nothing collected and no parcels: leave without asking
            if (!(_mActivity as? PickupActivity)?.mType6PickDetail!!.isCollected
                && (_mActivity as? PickupActivity)?.mType6PickDetail!!.parcel_info_list?.size!! <= 0
            ) {
                _mActivity.finish()
                return
            }
            // Confirming here calls the toPickupParcel hook rather than pickComplete, so what
            // completion means for type six depends on the subclass.
            var his: DialogInterface? = null
            his = _mActivity.alert {
                customView = LayoutInflater.from(context)
                    .inflate(R.layout.hint_complete_view, null).apply {
                        tv_hint.text = getString(R.string.complete_task_hint)
                        left_btn.setOnClickListener { his?.dismiss() }
                        right_btn.setOnClickListener {
                            his?.dismiss()
                            toPickupParcel()
                        }
                        close.visibility = View.GONE
                    }
            }?.show()
        } else {
            // Reached also when the host is not a PickupActivity.
            _mActivity.finish()
        }
    }

    /**
     * Default back-button handling: it offers completion only when the task has started, is in
     * state 1, has at least one collected parcel and no parcels left uncollected. For example,
     * collected 3 and not collected 0 shows the dialog, while collected 3 and not collected 1
     * finishes without asking.
     */
    private fun hintCompleteTask() {
        if (_mActivity is PickupActivity
            && (_mActivity as? PickupActivity)?.mPickTaskDetail?.start_enabled == true
            && (_mActivity as? PickupActivity)?.mPickupDetail != null
            && (_mActivity as? PickupActivity)?.mPickupDetail!!.collected_parcel_number > 0
            && (_mActivity as? PickupActivity)?.mPickTaskDetail?.state == 1
            && (_mActivity as? PickupActivity)?.mPickupDetail!!.not_collected_parcel_number < 1
        ) {
            var his: DialogInterface? = null
            his = _mActivity.alert {
                customView = LayoutInflater.from(context)
                    .inflate(R.layout.hint_complete_view, null).apply {
                        tv_hint.text = getString(R.string.complete_task_hint)
                        left_btn.setOnClickListener { his?.dismiss() }
                        right_btn.setOnClickListener {
                            his?.dismiss()
                            // The right button completes the task on the server through
                            // pickComplete rather than just closing the screen.
                            pickComplete()
                        }
                        close.visibility = View.GONE
                    }
            }?.show()
        } else {
            // Leaving with parcels still uncollected, or before the task has started, needs no
            // confirmation.
            _mActivity.finish()
        }
    }

    /**
     * Shared leave-confirmation for the type four, five and six flows. Its right button only
     * finishes the activity and sends no completion request.
     */
    private fun hintFourTypeComplete() {
        var his: DialogInterface? = null
        his = _mActivity.alert {
            customView = LayoutInflater.from(context)
                .inflate(R.layout.hint_complete_view, null).apply {
                    tv_hint.text = getString(R.string.complete_four_type_task_hint)
                    left_btn.setOnClickListener { his?.dismiss() }
                    right_btn.setOnClickListener {
                        his?.dismiss()
                        _mActivity.finish()
                    }
                    close.visibility = View.GONE
                }
        }?.show()
    }

    /**
     * Back-button handling for pickup category 3 (quick pickup). A started task in state 1 with at
     * least one collected parcel asks whether to complete it; anything else finishes directly.
     */
    private fun hintQuickComplete() {
        if (_mActivity is PickupActivity
            && (_mActivity as? PickupActivity)?.mPickTaskDetail?.start_enabled == true
            && (_mActivity as PickupActivity).mQuickPickupDetail != null
            && (_mActivity as PickupActivity).mQuickPickupDetail!!.collected_parcels.size > 0
            && (_mActivity as? PickupActivity)?.mPickTaskDetail?.state == 1
        ) {
            var his: DialogInterface? = null
            his = _mActivity.alert {
                customView = LayoutInflater.from(context)
                    .inflate(R.layout.hint_complete_view, null).apply {
                        tv_hint.text = getString(R.string.sign_complete_hint)
                        left_btn.setOnClickListener { his?.dismiss() }
                        right_btn.setOnClickListener {
                            his?.dismiss()
                            // Confirming sends the same completion request as the standard flow.
                            pickComplete()
                        }
                        close.visibility = View.GONE
                    }
            }?.show()
        } else {
            _mActivity.finish()
        }
    }

    /**
     * Shows the SMS template list for the sender's phone. Tapping a row opens the messaging screen
     * with that template's text; the bottom link opens it with an empty body. Both paths log an
     * analytics event first.
     */
    private fun showSmsTemplateDialog() {
        val messageType = resources.getStringArray(R.array.SMS_Templates)
        val alertDialog = AlertDialog.Builder(_mActivity).create()
        val view = LayoutInflater.from(_mActivity).inflate(R.layout.dialog_message_view, null)
        alertDialog.setView(view)
        view.findViewById<ListView>(R.id.lvMessagetype).adapter = MessageAdapter()
        // Example: tapping the third row sends sms_template "3" to analytics and messageType[2] as
        // the message body.
        view.findViewById<ListView>(R.id.lvMessagetype).setOnItemClickListener { _, _, position, _ ->
            val analytics = Analytics
            var bundle = Bundle()

            // If stampToDate throws, the raw millisecond timestamp is logged under a different
            // key, so an event is still sent with some time value.
            try {
                bundle.putString(
                    "start_time",
                    stampToDate(System.currentTimeMillis())
                )
            } catch (e: Exception) {
                bundle.putString("start_time_origin", System.currentTimeMillis().toString())
            }
            bundle.putString("sms_template", (position + 1).toString())
            analytics.report("pick_sms", bundle)
            if (alertDialog.isShowing) {
                alertDialog.dismiss()
            }
            val phoneNumber = messageType[position]
            // The number comes from the task's src_phone after getCallString processes it, so the
            // message goes to the sender and not to a contact person.
            val contactNumber = getCallString((_mActivity as? PickupActivity)?.mPickTaskDetail!!.src_phone)
            toMessageView(contactNumber, messageType[position], _mActivity)

        }
        view.findViewById<TextView>(R.id.noChoseTemplete).setOnClickListener {
            val analytics = Analytics
            var bundle = Bundle()
            try {
                bundle.putString(
                    "start_time",
                    stampToDate(System.currentTimeMillis())
                )
            } catch (e: Exception) {
                bundle.putString("start_time_origin", System.currentTimeMillis().toString())
            }
            // Differs from the row click only in its event name and the empty message body.
            analytics.report("sms_no_template", bundle)
            if (alertDialog.isShowing) {
                alertDialog.dismiss()
            }
            val contactNumber = getCallString((_mActivity as? PickupActivity)?.mPickTaskDetail!!.src_phone)
            toMessageView(contactNumber, "", _mActivity)
        }
        // The item and link listeners are attached before the dialog is shown, so they dismiss it
        // through the local reference.
        alertDialog.show()
    }

    /**
     * Confirms a call to the sender. When src_phone contains "ext" (case-insensitive) or the
     * second marker string, the message adds the hintPhone warning and the raw number so the
     * courier can see the part that cannot be dialled automatically. Otherwise the plain
     * confirm_call text is shown.
     */
    private fun hintSendPhone() {
        val hintDialog = HintDialog(_mActivity)
        val msg =
            if ((_mActivity as? PickupActivity)?.mPickTaskDetail!!.src_phone.contains("ext", true)
                || (_mActivity as? PickupActivity)?.mPickTaskDetail!!.src_phone.contains(
                    "ต่อ"
                )
            ) {
                val hintText = resources.getString(R.string.hintPhone)
                hintText + "\n " + (_mActivity as? PickupActivity)?.mPickTaskDetail!!.src_phone
            } else {
                resources.getString(R.string.confirm_call)
            }
        hintDialog.setMessage(msg)
        hintDialog.setListener(object : HintDialog.ButtonClickListener {

            override fun leftClick() {
                // The left button both dials and starts watching the call state; the listener is
                // registered right after the dial intent is sent.
                startCall(getCallString((_mActivity as? PickupActivity)?.mPickTaskDetail?.src_phone!!), _mActivity)
                callStateListener = CallStateListener.setCallListener { }
                mTelephonyManager.listen(
                    callStateListener,
                    PhoneStateListener.LISTEN_CALL_STATE
                )
            }

            // The right button only lets the dialog close.
            override fun rightClick() {
            }
        })
        hintDialog.show()

    }

    /**
     * Shows the full courier note in a dialog built from the on-screen courierNote text. Tapping
     * the text or outside the dialog closes it, and the back key cancels it as well.
     */
    private fun hintPopWindow() {
        var his: DialogInterface? = null
        his = _mActivity.alert {
            customView = LayoutInflater.from(_mActivity)
                .inflate(R.layout.courier_hint, null).apply {
                    this.setOnClickListener {
                        his?.dismiss()
                    }
                    (this as TextView).text = this@BasePickDetailFragment.courierNote.text
                }
        }?.show()
        (his as? AlertDialog)?.setCancelable(true)
        (his as? AlertDialog)?.setCanceledOnTouchOutside(true)
    }

    /**
     * Calls from this screen are tied to the pickup task id inside reportCall, not to a parcel
     * number.
     */
    override fun getCurrentPno(): Nothing? {
        return null
    }

    override fun getTicketType(): ContactTicketCategory {
        return ContactTicketCategory.TICKET_PICKUP
    }

    override fun getPositionCategory(): ContactPositionCategory {
        return ContactPositionCategory.POSITION_KEEPER
    }

    /**
     * reportCall also sends this value in the report body, so overriding it changes both.
     */
    override fun getChannel(): Int {
        return 1
    }

    /**
     * Returns false without a network request when the call was to another number. Otherwise it
     * builds a Retrofit client for the call base URL and sends one item holding the task id and
     * the value 1, along with the call timings and types from the ContactItem. It returns true
     * once the await returns.
     */
    override suspend fun reportCall(item: ContactItem): Boolean? {
        // Only calls to the sender's number are reported for this pickup task.
        val contactNumber = getFilterPhone((_mActivity as? PickupActivity)?.mPickTaskDetail?.src_phone!!)
        // Both sides go through getFilterPhone formatting (the item side is assumed already
        // filtered), so a number that differs only in formatting is still matched; any other
        // number is refused.
        if (item.number != contactNumber) {
            return false
        }
        // A new Retrofit instance is built for every report, using the shared OkHttp client and
        // fetchCallUrl() as the base URL.
        val pServer = Retrofit.Builder()
            .client(OKHttpWrapper.getClientInstance())
            .addConverterFactory(GsonConverterFactory.create())
            .baseUrl(fetchCallUrl())
            .build()
            .create(DeliverTaskService::class.java)
        pServer.reportCall(
            ReportCallBody(
                listOf(
                    ReportCallItem(
                        (_mActivity as? PickupActivity)?.mPickTaskDetail!!.id,
                        1
                    )
                ),
                (_mActivity as? PickupActivity)?.mPickTaskDetail!!.src_phone,
                item.diabolo_duration,
                item.duration,
                item.start_time,
                getChannel(),
                item.type,
                item.hangup_type
            )
        ).awaitFlashResponse()
        // Reaching here means awaitFlashResponse returned; its result is not checked.
        return true
    }

    /**
     * Fills the fields that come from the task record (mPickTaskDetail) rather than the fetched
     * pickup detail: address, payment type, names, note, distance, deadline and countdown. It does
     * nothing when the host holds no task.
     */
    private fun setViewData() {

        (_mActivity as? PickupActivity)?.mPickTaskDetail?.let { complain ->
            tvCompletePickup.isEnabled = complain.id != -1
            tvAddress.text =
                ParcelTextFormatter.getStandAddress(
                    complain.src_province_name,
                    complain.src_city_name,
                    complain.src_district_name,
                    complain.src_detail_address
                )
            // The middle text of each row widget carries its value; row labels come from the
            // layout.
            payType.tvMiddle.text = complain.settlement_category_text
            customerName.tvMiddle.text = complain.src_name
            // The note is capped at two lines and its row is hidden when the remark is null or
            // empty.
            noteText.tvMiddle.maxLines = 2
            noteText.tvMiddle.text =
                if (complain.remark.isNullOrEmpty()) "" else complain.remark
            noteText.visibility =
                if (complain.remark.isNullOrEmpty()) View.GONE else View.VISIBLE
            parcelTotalNumber.tvMiddle.text =
                complain.estimate_parcel_number.toString()
            tabDistance.tvMiddle.text =
                ParcelTextFormatter.getDistance(complain.distance_meter)
            tabContacts.visibility =
                if (complain.contact_name.isNullOrEmpty()) View.GONE else View.VISIBLE
            tabContacts.tvMiddle.text = complain.contact_name

            // The tip icon opens pickup_task_dialog_tips through its click listener in
            // initListener.
            pickup_tip_icon.visibility =
                if (complain.pre_call_alert_icon
                ) View.VISIBLE else View.GONE

            // The view is hidden only when all four notes are empty.
            courierNote.visibility =
                if (complain.speed_note.isNullOrEmpty() &&
                    complain.ticket_detail_note.isNullOrEmpty() &&
                    complain.up_country_note.isNullOrEmpty() &&
                    complain.weighing_category_note.isNullOrEmpty()
                ) View.GONE
                else View.VISIBLE

            // Each non-empty note gets a "*" prefix, and notes after the first get a newline. For
            // example, speed "A", ticket detail "B", up-country empty and weighing "C" give
            // "*A\n*B\n*C".
            courierNote.text = ""
                .plus(
                    if (complain.speed_note.isNullOrEmpty()) ""
                    else "*${complain.speed_note}"
                )
                .plus(
                    if (complain.ticket_detail_note.isNullOrEmpty()) ""
                    else "${if (complain.speed_note.isNullOrEmpty()) "" else "\n"}*${complain.ticket_detail_note}"
                )
                .plus(
                    if (complain.up_country_note.isNullOrEmpty()) ""
                    else "\n*${complain.up_country_note}"
                )
                .plus(
                    if (complain.weighing_category_note.isNullOrEmpty()) ""
                    else "\n*${complain.weighing_category_note}"
                )

            // A task in state 2 shows the flag and locks both action buttons, overriding the
            // id-based enable set above.
            if (complain.state == 2) {
                tvCompletePickup.isEnabled = false
                tvPickup.isEnabled = false
                pickupFlag.visibility = View.VISIBLE
            }
            // Only the label changes for category 1; the tap still goes to toPickupParcel.
            if (complain.pickup_category == 1) tvPickup.text =
                resources.getText(R.string.fill_order)

            // The countdown and deadline views only show when the task enables a countdown;
            // otherwise the countdown is stopped and both are hidden.
            if (complain.countdown_enabled) {
                pickupContactCountdown.visibility = View.VISIBLE
                // Runs as a coroutine tied to the fragment lifecycle, so it is suspended while the
                // fragment is below the created state.
                lifecycleScope.launchWhenCreated {
                    refreshContactCountdown(complain, complain)
                }

                pickupContactCountdown.setOnClickListener {
                    // The web page opens only while the countdown text is drawn underlined, so
                    // taps at other times do nothing.
                    if (pickupContactCountdown.isUnderlineText()) {
                        AnkoInternals.internalStartActivity(
                            requireActivity(),
                            FlashWebActivity::class.java,
                            arrayOf<Pair<String, Any?>>(
                                FlashWebActivity.WEB_PARAM_URL to fetchCallUrl(
                                    false,
                                    "sop"
                                ) + "#/receive_sop"
                            )
                        )
                    }
                }

                pickupDeadline.visibility = View.VISIBLE
                // timeoutAt is in seconds: it is compared with the current time divided by 1000
                // and multiplied by 1000 for DateUtils.isToday.
                if (complain.state != 2 && complain.timeoutAt != null) {
                    pickupDeadline.isEnabled = true
                    pickupDeadline.isSelected = false
                    // Example: a timeoutAt one hour from now on the same day shows "Today " plus
                    // the hour and minute; one second in the past shows "Time out"; a later day
                    // shows "ND" with the view selected.
                    if (System.currentTimeMillis() / 1000 > complain.timeoutAt!!) {
                        pickupDeadline.text = "Time out"
                    } else {
                        if (DateUtils.isToday(complain.timeoutAt!! * 1000)) {
                            pickupDeadline.text =
                                "Today " + TimeFormatter.getTodayHMTime(
                                    complain.timeoutAt!!
                                )
                        } else {
                            pickupDeadline.text = "ND"
                            pickupDeadline.isSelected = true
                        }
                    }
                } else {
                    // A task in state 2, or one without a timeoutAt, shows finished_at formatted
                    // as a time of day, with the view deselected and disabled.
                    pickupDeadline.text = "Today " + TimeFormatter.getTodayHMTime(
                        complain.finished_at.toLong()
                    )
                    pickupDeadline.isSelected = false
                    pickupDeadline.isEnabled = false
                }

            } else {
                // Stopping the countdown keeps a timer from a previous draw from running on while
                // hidden.
                pickupContactCountdown.stopCountDown()
                pickupContactCountdown.visibility = View.GONE
                pickupDeadline.visibility = View.GONE
            }
        }
    }

    /**
     * Applied after a successful completion: it marks every pickup detail on the host as state 2
     * and start_enabled as true, which lets back navigation finish directly. It locks both
     * buttons, refetches with the award lookup enabled, and sets RESULT_OK so the caller sees that
     * the task changed.
     */
    protected fun completeSuccess(pickId: String) {
        (_mActivity as? PickupActivity)?.mPickTaskDetail?.state = 2
        (_mActivity as? PickupActivity)?.mPickTaskDetail?.start_enabled = true
        (_mActivity as? PickupActivity)?.mPickupDetail?.state = 2
        (_mActivity as? PickupActivity)?.mQuickPickupDetail?.state = 2
        pickupFlag.visibility = View.VISIBLE
        tvCompletePickup.isEnabled = false
        tvPickup.isEnabled = false
        // Passing true makes getPickDetail also request the award once the new detail arrives.
        getPickDetail(true)
        _mActivity.setResult(Activity.RESULT_OK)
    }

    //提件列表更新
    protected open fun detailDisplay() {

        // Guards against calls made when the layout views are not available, such as a fragment
        // result arriving before or after the view exists.
        if (unPickupNumber == null || unPickupNumber.tvMiddle == null) return
        (_mActivity as? PickupActivity)?.mPickupDetail?.let {
            // The counts come from mPickupDetail, which getPickDetail replaces after each fetch.
            unPickupNumber.tvMiddle.text = it.not_collected_parcel_number.toString()
            parcelNumber.tvMiddle.text = it.collected_parcel_number.toString()
            // Same rule as judgeCompleteEnable: with collected parcels it is enabled unless state
            // is 2. With none, it is enabled only when collected is exactly 0, channel_category is
            // 5, the id is not -1 and state is not 2. For example, collected 0 on channel 3 stays
            // disabled.
            tvCompletePickup.isEnabled =
                if (it.collected_parcel_number > 0) it.state != 2 else {
                    if (it.collected_parcel_number != 0 || (_mActivity as? PickupActivity)?.mPickTaskDetail?.channel_category != 5) {
                        false
                    } else if (it.id == -1) false else it.state != 2
                }
            //部分类型不能解决
            if ((_mActivity as? PickupActivity)?.mPickTaskDetail?.settlement_category != 2
                && !SHIP_ID.equals(it.profile_info?.client_id, true)
                && !"AA0217".equals(it.profile_info?.client_id, true)
            ) {
                // The amount rows are filled only when settlement_category is not 2 and the
                // profile client id matches neither SHIP_ID nor the other listed id (ignoring
                // case); otherwise they keep their earlier text.
                totalWeight.tvMiddle.text =
                    if (it.total_weight > 0) ParcelTextFormatter.getWeightText(
                        it.total_weight
                    ) else "0"
                totalPrice.tvMiddle.text =
                    if (it.receivable_amount > 0) ParcelTextFormatter.getMoneyText(
                        it.receivable_amount
                    ) else "0"
                deduction.tvMiddle.text =
                    if (it.deductions_amount > 0) "-" + ParcelTextFormatter.getMoneyText(
                        it.deductions_amount
                    ) else "0"
                discount.tvMiddle.text =
                    if (it.coupon_use_amount > 0) "-" + ParcelTextFormatter.getMoneyText(
                        it.coupon_use_amount
                    ) else "0"
                actualAmount.tvMiddle.text =
                    ParcelTextFormatter.getMoneyText(
                        it.total_amount
                    )
                // A positive deduction or discount is shown with a leading "-" and color_ff00;
                // zero or less shows "0" in color_666.
                deduction.tvMiddle.textColor =
                    resources.getColor(if (it.deductions_amount > 0) UpdateR.color.color_ff00 else UpdateR.color.color_666)
                discount.tvMiddle.textColor =
                    resources.getColor(if (it.coupon_use_amount <= 0) UpdateR.color.color_666 else UpdateR.color.color_ff00)
                codVat.tvMiddle.text =
                    if (it.vat_cod_poundage_amount > 0) ParcelTextFormatter.getMoneyText(
                        it.vat_cod_poundage_amount
                    ) else "0"
            }

            // The cancel button is enabled only while nothing is collected, the task is not
            // STATE_FINISH and the task id is not -1.
            _cancel_task?.let { cancelTask ->
                cancelTask.isEnabled = it.collected_parcel_number <= 0
                        && (_mActivity as? PickupActivity)?.mPickTaskDetail?.state != PickupData.STATE_FINISH
                        && (_mActivity as? PickupActivity)?.mPickTaskDetail?.id != -1
            }
            // Once a parcel is collected the pickup button reads continue_pickup for category 2
            // and continue_fill otherwise.
            if (it.collected_parcel_number > 0) tvPickup.text =
                (if ((_mActivity as? PickupActivity)?.mPickTaskDetail?.pickup_category == 2) getString(R.string.continue_pickup) else getString(
                    R.string.continue_fill
                ))
        }

    }

    /**
     * Fetches the pickup award for the given id and builds an AwardDialog only when the response
     * code is 1, bool_display is true, both bool_reward and bool_show are "1", and reward_amount
     * is positive.
     */
    open fun getPickAwardNumber(pickId: String) {
        val staffId: String? = UserDataServiceFileImpl.getInstance().userInfo?.staff_info_id?.toString()
        lifecycleScope.launchWhenCreated {
            val awardDetail = Retrofit.Builder()
                .client(OKHttpWrapper.getClientInstance())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(fetchCallUrl())
                .build()
                .create(AwardService::class.java)
                .getPickupAwardInfo(pickId).awaitFlashResponse()
            awardDetail?.takeIf { it.code == 1 }?.data?.let {
                if (it.bool_display && it.bool_reward == "1" && it.bool_show == "1" && it.reward_amount > 0) {
                    // For parcel_weighing_category 3 the dialog shows the
                    // commission_will_be_settled_after_package_wegiht text instead of an amount.
                    // The unit and the add marker are hidden, and the text size is set to getSp(7)
                    // so the sentence fits.
                    if ((_mActivity as? PickupActivity)?.mPickupDetail?.parcel_weighing_category == 3) {
                        val awardDialog = AwardDialog(
                            _mActivity,
                            getString(R.string.commission_will_be_settled_after_package_wegiht),
                            "",
                        )
                        awardDialog.setOwnerActivity(_mActivity)
                        awardDialog.findViewById<TextView>(UpdateR.id.awardNumber).apply {
                            awardDialog.findViewById<TextView>(R.id._unit).visibility = View.GONE
                            awardDialog.findViewById<TextView>(UpdateR.id.addAward).visibility = View.INVISIBLE
                            textSize = getSp(7).toFloat()
                        }
                    } else {
                        // Otherwise the amount is formatted by getMoneyTextOne, and reward_msg is
                        // passed as the dialog's message.
                        AwardDialog(
                            _mActivity,
                            ParcelTextFormatter.getMoneyTextOne(it.reward_amount).toString(),
                            it.reward_msg,
                        ).apply {
                            setOwnerActivity(_mActivity)
                        }
                    }
                }
            }
        }
    }

    /**
     * Refreshes mPickupDetail from the server and redraws it. showAward chains the award lookup,
     * and body runs only after a successful update, so callers can rely on fresh data inside it.
     */
    protected open fun getPickDetail(showAward: Boolean = false, body: (() -> Unit)? = null) {
        // A task id of -1 is never fetched; the cached detail is just redrawn.
        if ((_mActivity as? PickupActivity)?.mPickTaskDetail?.id == -1) {
            detailDisplay()
            return
        }
        // Returns before the loading dialog is created, so a missing task shows no spinner.
        if ((_mActivity as? PickupActivity)?.mPickTaskDetail == null) return
        // Tapping outside does not close the spinner, but the back key still can.
        val dialogDealsWith =
            LoadingDialog(_mActivity)
        dialogDealsWith.show()
        dialogDealsWith.setCanceledOnTouchOutside(false)
        lifecycleScope.launchWhenCreated {
            val pServer = Retrofit.Builder()
                .client(OKHttpWrapper.getClientInstance())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(fetchCallUrl())
                .build()
                .create(TaskService::class.java)
            val pickupDetail = pServer
                .getPickupDetail((_mActivity as? PickupActivity)?.mPickTaskDetail?.id!!.toString())
                .awaitFlashResponse()
            // The spinner closes as soon as the await returns; a non-1 code or missing data leaves
            // the old detail on screen, and body is not invoked.
            dialogDealsWith.dismiss()
            // The host field is replaced before detailDisplay runs, because detailDisplay reads
            // the detail from the host.
            pickupDetail?.takeIf { it.code == 1 }?.data?.let { complain ->
                if (showAward) {
                    getPickAwardNumber((_mActivity as? PickupActivity)?.mPickTaskDetail?.id!!.toString())
                }
                (_mActivity as? PickupActivity)?.mPickupDetail = complain
                detailDisplay()
                body?.invoke()
            }
        }
    }

    /**
     * On return from the fill-order screen the pickup button is enabled again; every fragment
     * result then redraws the counts and amounts.
     */
    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_FILL_ORDER) {
            tvPickup.isEnabled = true
        }
        detailDisplay()
    }

    /**
     * Redraws when the fragment becomes visible again, because another screen may have changed the
     * counts while it was hidden; parcelNumber being non-null stands in for the view existing.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden == false && parcelNumber != null) detailDisplay()
    }

    /**
     * Stops call-state callbacks and clears the finish callback so the listener no longer reaches
     * into this fragment after it is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        callStateListener?.let {
            mTelephonyManager.listen(it, PhoneStateListener.LISTEN_NONE)
            it.mCallFinishListener = null
        }
    }

    /**
     * Wires every button once per view. It reads the task category when it runs, so whether the
     * cancel action is offered depends on the task stored just before in onViewPrepared.
     */
    private fun initListener() {

        // The checks run in order and the first match wins: finished tasks close, an unfinished
        // quick pickup asks first, a task not yet started goes back normally, type four and five
        // use their shared dialog, then category 6 and category 3 get their own handlers, and
        // everything else uses the default completion prompt.
        title.back.setOnClickListener {
            if ((_mActivity as? PickupActivity)?.mPickTaskDetail?.state == PickupData.STATE_FINISH
                || (_mActivity as? PickupActivity)?.mPickTaskDetail?.state == PickupData.STATE_FINISH
                || (_mActivity as? PickupActivity)?.mTypeFourPickDetail?.state == 2
                || (_mActivity as? PickupActivity)?.mTypeFivePickDetail?.state == 2
            ) {
                _mActivity.finish()
                return@setOnClickListener
            }
            if ((_mActivity as? PickupActivity)?.mQuickPickupDetail?.finished != null
                && (_mActivity as? PickupActivity)?.mQuickPickupDetail?.finished == false
            ) {
                showBackConfirmDialog()
                return@setOnClickListener
            }
            (_mActivity as? PickupActivity)?.mPickTaskDetail?.let {
                // A task that has not started leaves through the activity's normal back path
                // instead of finishing directly.
                if (it.start_enabled == false) {
                    if ((_mActivity as? PickupActivity)?.mPickTaskDetail?.state != PickupData.STATE_FINISH) {
                        _mActivity.onBackPressed()
                        return@setOnClickListener
                    }
                }
            }
            if ((_mActivity as? PickupActivity)?.mTypeFourPickDetail?.state == 1) {
                hintFourTypeComplete()
                return@setOnClickListener
            }
            if ((_mActivity as? PickupActivity)?.mTypeFivePickDetail?.state == 1) {
                hintFourTypeComplete()
                return@setOnClickListener
            }
            if ((_mActivity as? PickupActivity)?.mPickTaskDetail?.pickup_category == 6) {
                hintCompleteT6Task()
                return@setOnClickListener
            }
            if ((_mActivity as? PickupActivity)?.mPickTaskDetail?.pickup_category == 3) {
                hintQuickComplete()
                return@setOnClickListener
            }
            hintCompleteTask()
        }


        // The count rows and the pickup button only call the subclass hooks, so their behaviour
        // comes entirely from the subclass.
        unPickupNumber.setOnClickListener {
            toDisplayUnPickList()
        }

        parcelNumber.setOnClickListener {
            toDisplayPickupList()
        }

        tvPickup.setOnClickListener {
            toPickupParcel()
        }

        // Information-only dialog: both buttons are empty handlers and the cancel button is
        // hidden.
        pickup_tip_icon.setOnClickListener {
            HintDialog(_mActivity).apply {
                setMessage(getString(R.string.pickup_task_dialog_tips))
                hintCancelView()
                setListener(object : HintDialog.ButtonClickListener {
                    override fun leftClick() {
                    }

                    override fun rightClick() {
                    }
                })
            }.show()
        }

        // Completion clicks go through CompletePickupClickListener, which receives this fragment.
        tvCompletePickup.setOnClickListener(CompletePickupClickListener(this))

        dialPhone.setOnClickListener {
            hintSendPhone()
        }

        sendMessage.setOnClickListener {
            showSmsTemplateDialog()
        }

        courierNote.setOnClickListener {
            hintPopWindow()
        }

        // Only pickup categories 1 to 3 can be cancelled
        val cancelCategories = 1..3
        // A task whose category is null or outside 1..3 loses the cancel button entirely.
        if ((_mActivity as? PickupActivity)?.mPickTaskDetail?.pickup_category in cancelCategories) {
            _cancel_task?.setOnClickListener {
                // The cancel screen runs in CourierShellActivity, which gets the fragment class
                // name and a bundle holding the whole task detail as a Serializable.
                val pairs = arrayOf<Pair<String, Any?>>(
                    "fragment_class_name" to PickupCancelMarkFragment::class.java.canonicalName,
                    "params" to Bundle().apply {
                        putSerializable(
                            "pickTaskDetail",
                            (_mActivity as PickupActivity).mPickTaskDetail
                        )
                    }
                )
                // Request code 103 must match the check in onActivityResult, which closes this
                // screen after a successful cancel.
                startActivityForResult(
                    AnkoInternals.createIntent(requireActivity(), CourierShellActivity::class.java, pairs),
                    103
                )
            }
        } else {
            _cancel_task?.visibility = View.GONE
        }

    }

    /**
     * Open so subclasses can replace the completion-info dialog; HintCompeteInfoBuilder receives
     * both the fragment and the reference.
     */
    open fun hintCompeteInfo() {
        // The ref is filled once show() returns; the dialog's buttons dismiss it through the ref.
        val dialog = Ref.ObjectRef<DialogInterface?>()
        dialog.element = requireActivity().alert(HintCompeteInfoBuilder(this, dialog)).show()
    }

    /**
     * Re-applies the complete-button rule after a completion attempt. Example: collected 2 with
     * state 2 (set by completeSuccess) leaves the button disabled; with no pickup detail at all
     * the button is always disabled.
     */
    open fun judgeCompleteEnable() {
        (_mActivity as? PickupActivity)?.mPickupDetail?.let {
            tvCompletePickup.isEnabled =
                if (it.collected_parcel_number > 0) it.state != 2 else {
                    if (it.collected_parcel_number != 0 || (_mActivity as? PickupActivity)?.mPickTaskDetail?.channel_category != 5) {
                        false
                    } else if (it.id == -1) false else it.state != 2
                }
        } ?: let {
            tvCompletePickup.isEnabled = false
        }
    }

    /**
     * Only a successful result from the cancel screen (request code 103) ends this screen; the OK
     * result is passed on to its caller.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == 103) {
            _mActivity.setResult(Activity.RESULT_OK)
            _mActivity.finish()
        }
    }

    /**
     * System back key handling. It returns true when it has handled the key itself, either by
     * finishing or by showing a dialog, and false-or-default from the superclass otherwise. Unlike
     * the toolbar back button, confirming these dialogs only finishes and never completes the
     * task.
     */
    override fun onBackPressedSupport(): Boolean {
        // A quick pickup in state 2 also finishes here, which the toolbar back check does not
        // test.
        if ((_mActivity as? PickupActivity)?.mPickTaskDetail?.state == PickupData.STATE_FINISH
            || (_mActivity as? PickupActivity)?.mPickTaskDetail?.state == PickupData.STATE_FINISH
            || (_mActivity as? PickupActivity)?.mTypeFourPickDetail?.state == 2
            || (_mActivity as? PickupActivity)?.mQuickPickupDetail?.state == 2
            || (_mActivity as? PickupActivity)?.mTypeFivePickDetail?.state == 2
        ) {
            _mActivity.finish()
            return true
        }
        if ((_mActivity as? PickupActivity)?.mQuickPickupDetail?.finished != null
            && (_mActivity as? PickupActivity)?.mQuickPickupDetail?.finished == false
        ) {
            showBackConfirmDialog()
            return true
        }
        // Type six asks only when it has a parcel list, is in state 1, and has either at least one
        // parcel or the collected flag set; a null list skips this check.
        if ((_mActivity as? PickupActivity)?.mType6PickDetail?.let { it ->
                it.parcel_info_list?.run {
                    it.state == 1
                            && (this.size > 0 || it.isCollected)
                }
            } == true) {
            hintFourTypeComplete()
            return true
        }
        if ((_mActivity as? PickupActivity)?.mTypeFourPickDetail?.state == 1) {
            hintFourTypeComplete()
            return true
        }
        if ((_mActivity as? PickupActivity)?.mTypeFivePickDetail?.state == 1) {
            hintFourTypeComplete()
            return true
        }
        // Same conditions as hintCompleteTask, but the right button only finishes the activity and
        // does not call pickComplete.
        if ((_mActivity as? PickupActivity)?.mPickTaskDetail?.start_enabled == true
            && (_mActivity as? PickupActivity)?.mPickupDetail != null
            && (_mActivity as? PickupActivity)?.mPickupDetail!!.collected_parcel_number > 0
            && (_mActivity as? PickupActivity)?.mPickTaskDetail?.state == 1
            && (_mActivity as? PickupActivity)?.mPickupDetail!!.not_collected_parcel_number < 1
        ) {
            var his: DialogInterface? = null
            his = _mActivity.alert {
                customView = LayoutInflater.from(context)
                    .inflate(R.layout.hint_complete_view, null).apply {
                        tv_hint.text = getString(R.string.complete_task_hint)
                        left_btn.setOnClickListener { his?.dismiss() }
                        right_btn.setOnClickListener {
                            his?.dismiss()
                            _mActivity.finish()
                        }
                        close.visibility = View.GONE
                    }

            }?.show()
            return true
        } else if ((_mActivity as? PickupActivity)?.mPickTaskDetail?.start_enabled == true
            && (_mActivity as PickupActivity).mQuickPickupDetail != null
            && (_mActivity as PickupActivity).mQuickPickupDetail!!.collected_parcels.size > 0
            && (_mActivity as? PickupActivity)?.mPickTaskDetail?.state == 1
        ) {
            var his: DialogInterface? = null
            his = _mActivity.alert {
                customView = LayoutInflater.from(context)
                    .inflate(R.layout.hint_complete_view, null).apply {
                        tv_hint.text = getString(R.string.sign_complete_hint)
                        left_btn.setOnClickListener { his?.dismiss() }
                        // Here too, confirming closes the screen without completing the quick
                        // pickup.
                        right_btn.setOnClickListener {
                            his?.dismiss()
                            _mActivity.finish()
                        }
                        close.visibility = View.GONE
                    }

            }?.show()
            return true
        } else if ((_mActivity as? PickupActivity)?.mPickTaskDetail?.start_enabled == true) {
            // A started task that matched none of the dialog cases closes directly.
            _mActivity.finish()
            return true
        }

        // Only tasks that have not started, or a host without task data, fall through to default
        // back handling.
        return super.onBackPressedSupport()
    }

    /**
     * Order matters: the telephony manager and the host's task fields must be set before
     * setViewData, initListener and getPickDetail read them.
     */
    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        // The price row label gets an "(exc.vat)" suffix on top of its resource text.
        totalPrice.tvName.text = getString(R.string.shouldPayNumber) + "(exc.vat)"
        mTelephonyManager = _mActivity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Arguments are required here; a missing bundle throws, while a wrong or missing
        // "pickTaskDetail" entry leaves data null.
        val data = arguments!!.getSerializable("pickTaskDetail") as? PickupData
        // pick_get_unfinish_task is copied only when the host has none yet, so a value already on
        // the host is kept.
        if ((_mActivity as? PickupActivity)?.mPickGetFinishTask == null) (_mActivity as? PickupActivity)?.mPickGetFinishTask =
            data?.pick_get_unfinish_task
        // A null argument keeps whatever task detail the host already has.
        data?.let {
            (_mActivity as? PickupActivity)?.mPickTaskDetail = it
        }
        setViewData()
        initListener()
        getPickDetail()
    }

    /**
     * Sends the completion request for mPickupDetail's id under a non-cancelable spinner. It does
     * nothing unless the host is a PickupActivity with a pickup detail.
     */
    open fun pickComplete() {
        if (_mActivity is PickupActivity && (_mActivity as PickupActivity).mPickupDetail != null) {
            LoadingDialog(_mActivity).apply {
                setCancelable(false)
                show()
                // Launched on the fragment's lifecycle scope rather than the dialog's, so the
                // request is tied to the fragment.
                this@BasePickDetailFragment.lifecycleScope.launchWhenCreated {
                    try {
                        // toastOnError asks awaitFlashResponse to show error toasts itself; a
                        // FlashErrorResponse thrown from it is handled below.
                        val pickCompleteDetail = Retrofit.Builder()
                            .client(OKHttpWrapper.getClientInstance())
                            .addConverterFactory(GsonConverterFactory.create())
                            .baseUrl(fetchCallUrl())
                            .build()
                            .create(TaskService::class.java)
                            .completePickup((_mActivity as? PickupActivity)?.mPickupDetail!!.id.toString())
                            .awaitFlashResponse(toastOnError = true)

                        // A null response skips completeSuccess, so the screen stays unchanged
                        // apart from the button re-check in finally.
                        pickCompleteDetail?.let {
                            completeSuccess((_mActivity as? PickupActivity)?.mPickupDetail!!.id.toString())
                        }
                    } catch (error: FlashErrorResponse) {
                        // Error code 100112 sends the user through Login.instance.reLogin(); any
                        // other error code shows its message in a short toast.
                        if (error.errorResponse.code == 100112) {
                            Login.instance.reLogin()
                        } else {
                            Toast.makeText(requireActivity(), error.errorResponse.message, Toast.LENGTH_SHORT).show()
                        }
                    } finally {
                        // Runs on success and failure alike: the spinner closes and the complete
                        // button is recalculated from the current pickup detail.
                        dismiss()
                        judgeCompleteEnable()
                    }
                }
            }
        }
    }

    /**
     * Request codes and an argument key for the pickup screens; of these, this class itself
     * matches only REQUEST_CODE_FILL_ORDER, in onFragmentResult.
     */
    companion object {
        const val REQUEST_CODE_COMPLETE = 1023
        const val PICK_TYPE_ARG = 2
        const val PICK_DETAIL_KEY = "pickDetail"
        const val REQUEST_CODE_SHOW_PICK = 1025
        const val REQUEST_CODE_SHOW_UNPICK = 1026
        const val REQUEST_CODE_FILL_ORDER = 1021
        const val REQUEST_CODE_CANCEL_TASK = 1022

    }
}
