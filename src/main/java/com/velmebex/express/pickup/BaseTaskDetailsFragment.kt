/*
 * Shows the detail screen for one pickup task. onViewPrepared reads the task from the fragment
 * arguments, fills the views and wires the button listeners. The map is requested asynchronously;
 * once onMapReady runs, it turns on the location layer, centers on the device and marks the pickup
 * point. Call, SMS, cancel, time-change and pickup actions branch into dialogs, into activities
 * started for a result, or into coroutine network calls built with Retrofit. onActivityResult and
 * changeTimePrivate apply the returned changes to the views and to the shared pickupData, and set
 * RESULT_OK on the host activity.
 */
package com.velmebex.express.pickup

import android.Manifest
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
import android.widget.AdapterView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.authentication.AuthenticationActivity
import com.velmebex.express.authentication.AuthenticationIdCardFragment
import com.velmebex.express.call.ContactPositionCategory
import com.velmebex.express.call.ContactTicketCategory
import com.velmebex.express.configuration.data.ConfigItem
import com.velmebex.express.configuration.data.ContactItem
import com.velmebex.express.courier.R
import com.velmebex.express.delivery.basetag.BaseTagFragment
import com.velmebex.express.main.CourierShellActivity
import com.velmebex.express.task.data.stampToDate
import com.velmebex.express.task.DeliverTaskService
import com.velmebex.express.task.TaskService
import com.velmebex.express.task.data.PickupChangeTimeBody
import com.velmebex.express.task.data.PickupData
import com.velmebex.express.task.data.ReportCallBody
import com.velmebex.express.task.data.ReportCallItem
import com.velmebex.express.user.UserDataServiceFileImpl
import com.velmebex.express.util.DateTimeUtils
import com.velmebex.express.util.ParcelTextFormatter
import com.velmebex.express.util.getCallString
import com.velmebex.express.util.getFilterPhone
import com.velmebex.express.util.startCall
import com.velmebex.express.util.toMessageView
import com.velmebex.express.web.FlashWebActivity
import com.velmebex.express.pickup.adapter.MessageAdapter
import com.velmebex.location.LocationCallbackAdapter
import com.velmebex.location.LocationHelper
import com.velmebex.call.listener.CallStateListener
import com.velmebex.express.delivery.basetag.EmptyCallCallback
import com.velmebex.analytics2.Analytics
import com.velmebex.util.TimeFormatter
import com.velmebex.widget.dialog.HintDialog
import com.velmebex.widget.dialog.LoadingDialog
import com.google.android.gms.location.LocationResult
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import kotlinx.android.synthetic.main.fragment_task_detials.*
import kotlinx.android.synthetic.main.pick_hint_dial_view.view.*
import kotlinx.android.synthetic.main.pickup_dialog_message_view.view.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.anko.alert
import org.jetbrains.anko.internals.AnkoInternals
import permissions.dispatcher.NeedsPermission
import retrofit2.Retrofit
import com.velmebex.express.authentication.AuthenticationConfirmFragment
import com.velmebex.express.authentication.AuthenticationService
import com.velmebex.express.core.flashAppDatabase
import com.velmebex.widget.countdown.ContactCountDownView
import me.yokeyword.fragmentation.SupportFragment

/**
 * The host activity must be a PickupActivity, because onViewPrepared casts to it directly.
 * Subclasses supply toPickDetail and may override toQuickPick.
 */
abstract class BaseTaskDetailsFragment : BaseTagFragment(), OnMapReadyCallback {

    /**
     * Set only in onMapReady. Every map call guards with ?. because the map may still be loading
     * when other code runs.
     */
    var mMap: GoogleMap? = null

    /**
     * Read from the arguments in onViewPrepared and changed in place by onActivityResult and
     * changeTimePrivate, so later reads see the new marker and time. The !! reads elsewhere depend
     * on onViewPrepared having passed its null check.
     */
    var pickupData: PickupData? = null

    /**
     * Zoom level used both when centering on the device and when focusing on the pickup marker.
     */
    private val defaultZoom = 15f

    /**
     * Requests location updates only to get one fix. The callback unregisters itself on the first
     * result and moves the camera to the first reported location.
     */
    @NeedsPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    private fun moveToCurrentLocation() {
        // Without a map there is nowhere to move the camera, so no location request is started.
        if (mMap == null)
            return
        val locationHelper = LocationHelper()
        locationHelper.startLocationUpdate(_mActivity,
            object : LocationCallbackAdapter() {
                override fun onLocationResult(result: LocationResult?) {
                    super.onLocationResult(result)
                    // Stopping inside the callback makes this a one-shot lookup. Without it, each
                    // new update would snap the camera back to the device.
                    locationHelper.stopLocationUpdate(this)
                    result?.locations?.let {
                        mMap?.moveCamera(
                            CameraUpdateFactory.newLatLngZoom(
                                LatLng(
                                    it[0].latitude,
                                    it[0].longitude
                                ), defaultZoom
                            )
                        )
                    }
                }
            })
    }

    /**
     * Shows the custom dialog for a failed time change and offers to dial the customer. Dialing
     * uses mDstPhone, which onViewPrepared sets, and registers a call-state listener with the
     * telephony manager.
     */
    fun changeTimehintDailePhone() {
        // Declared before the dialog exists so the click lambdas inside its view can dismiss it.
        // It is assigned the shown dialog when show() returns, before any click can happen.
        var alertDialog: DialogInterface? = null
        alertDialog = _mActivity.alert {
            customView = LayoutInflater.from(context).inflate(R.layout.pick_hint_dial_view, null).apply {
                titleFlag.text = getString(R.string.change_order_time)
                _tag_failed.text = getString(R.string.change_failed)
                operateHint.text = getString(R.string.custmerChangeTimeTagHint)
                dialPhone.setOnClickListener {
                    alertDialog?.dismiss()
                    mDstPhone.run {
                        startCall(getCallString(this), _mActivity)
                        // Kept in mFlashPhoneStateListener so that onDestroy can unregister it
                        // with LISTEN_NONE.
                        mFlashPhoneStateListener = CallStateListener.setCallListener(EmptyCallCallback)
                        mTelephonyManager?.listen(mFlashPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
                    }
                }
                continueOperate.setOnClickListener { alertDialog?.dismiss() }
                closeDialog.setOnClickListener { alertDialog?.dismiss() }
            }
        }.show()
    }

    /**
     * Turns on the blue-dot layer and its button. A SecurityException from a missing grant is
     * swallowed, so the map still works without them.
     */
    @NeedsPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    private fun enableMyLocation() {
        try {
            mMap?.isMyLocationEnabled = true
            val us = mMap?.uiSettings
            us?.isMyLocationButtonEnabled = true
        } catch (ignored: SecurityException) {

        }
    }

    /**
     * Lets the user pick a template from R.array.SMS_Templates, or no template, logs the choice,
     * then opens the messaging screen for the source phone.
     */
    private fun showSmsTemplateDialog() {
        val templates = resources.getStringArray(R.array.SMS_Templates)
        val dialog = AlertDialog.Builder(_mActivity).create()
        val dialogContentView =
            LayoutInflater.from(_mActivity).inflate(R.layout.pickup_dialog_message_view, null)
        dialog.setView(dialogContentView)
        val gridView = dialogContentView.lvMessagetype
        val adapter = MessageAdapter()
        gridView.adapter = adapter
        dialogContentView.lvMessagetype.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            //event
            val properties = Bundle()
            try {
                // If stampToDate throws, the raw millisecond value is logged under a different
                // key, so each event still carries a start time.
                properties.putString("start_time", stampToDate(System.currentTimeMillis()))
            } catch (e: Exception) {
                properties.putString("start_time_origin", System.currentTimeMillis().toString())
            }

            // Templates are reported one-based: tapping the first row sends "1".
            properties.putString("sms_template", (position + 1).toString())
            Analytics.report("pick_sms", properties)
            if (dialog.isShowing)
                dialog.dismiss()
            // The text sent is templates[position], so the adapter's rows must be in the same
            // order as R.array.SMS_Templates.
            toMessageView(getCallString(pickupData!!.src_phone), templates[position], _mActivity)
        }
        dialogContentView.noChoseTemplete.setOnClickListener {
            //event
            val properties = Bundle()
            try {
                properties.putString("start_time", stampToDate(System.currentTimeMillis()))
            } catch (e: Exception) {
                properties.putString("start_time_origin", System.currentTimeMillis().toString())
            }
            Analytics.report("sms_no_template", properties)
            if (dialog.isShowing)
                dialog.dismiss()
            // An empty body opens the composer with no prefilled text.
            toMessageView(getCallString(pickupData!!.src_phone), "", _mActivity)

        }
        dialog.show()
    }

    /**
     * Asks for confirmation before calling the source phone. Only the left button places the call.
     */
    private fun hintSendPhone() {
        val dialog = HintDialog(_mActivity)
        val phoneNumberStr = pickupData!!.src_phone
        // A number containing "ext" in any letter case, or containing "ต่อ", shows the hint
        // followed by the full number instead of the plain confirmation. For example, "0812345678
        // Ext 12" takes this branch.
        val dialogHint = if (phoneNumberStr.contains("ext", true) || phoneNumberStr.contains("ต่อ")) {
            resources.getString(R.string.hintPhone) + "\n " + phoneNumberStr
        } else {
            resources.getString(R.string.confirm_call)
        }
        dialog.setMessage(dialogHint)
        dialog.setListener(object : HintDialog.ButtonClickListener {
            override fun leftClick() {
                // getCallString turns the stored number into the dial string. The listener is
                // stored for removal in onDestroy, as in changeTimehintDailePhone.
                getCallString(pickupData!!.src_phone).run {
                    startCall(this, _mActivity)
                    mFlashPhoneStateListener = CallStateListener.setCallListener(
                        EmptyCallCallback
                    )
                    mTelephonyManager?.listen(mFlashPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
                }
            }

            override fun rightClick() {
            }
        })
        dialog.show()
    }

    /**
     * Hook for the transferType click. It does nothing unless a subclass overrides it.
     */
    protected open fun toQuickPick() {

    }

    /**
     * Adds a marker at the source coordinates and animates the camera there. A distance_meter of
     * exactly 0 skips both. moveToCurrentLocation moves the camera only when its first fix
     * arrives, so that move can land after this animation and replace it.
     */
    private fun addSourceMarker() {
        pickupData?.run {
            if (pickupData?.distance_meter == 0) {
                return
            }

            val e = LatLng(pickupData!!.src_lat, pickupData!!.src_lng)
            mMap?.addMarker(MarkerOptions().position(e))
            mMap?.animateCamera(
                CameraUpdateFactory.newCameraPosition(
                    CameraPosition.Builder().target(e).zoom(defaultZoom).build()
                )
            )
        }
    }

    private fun showDialog() {
        var alertDialog: DialogInterface? = null
        alertDialog = _mActivity.alert {
            // The root view of courier_hint is cast to TextView, so it must be one. Its text is
            // copied from courierNote, which setViewData builds.
            customView = LayoutInflater.from(_mActivity).inflate(R.layout.courier_hint, null).apply {
                setOnClickListener { alertDialog?.dismiss() }
                (this as TextView).text = this@BaseTaskDetailsFragment.courierNote.text
            }
        }.show()
        (alertDialog as? AlertDialog)?.setCancelable(true)
        (alertDialog as? AlertDialog)?.setCanceledOnTouchOutside(true)
    }

    /**
     * Wires every button on the detail screen. onViewPrepared calls it only after pickupData is
     * known to be non-null.
     */
    private fun initListener() {
        tvPickupTransfer.setOnClickListener(TransferClickListener(this))
        _cancel_task.setOnClickListener {
            val userServiceFileImpl = UserDataServiceFileImpl.instance
            val userInfo = userServiceFileImpl.userInfo
            // Only a user who is known and not a courier is stopped with a message. A null
            // userInfo goes on to the cancel screen.
            if (userInfo != null && !userInfo.isCourier()) {
                val msg = getString(R.string.please_contact_ms_deal_with)
                Toast.makeText(requireActivity(), msg, Toast.LENGTH_SHORT).show()
            } else {
                val bundle = Bundle()
                // The whole task goes to the cancel screen. RESULT_OK coming back under
                // REQUEST_CODE_CANCEL_TASK closes this screen in onActivityResult.
                bundle.putSerializable(KEY_PICK_TASK_DETAIL, pickupData)
                startActivityForResult(
                    AnkoInternals.createIntent(
                        requireActivity(),
                        CourierShellActivity::class.java,
                        arrayOf(
                            "fragment_class_name" to PickupCancelMarkFragment::class.java.canonicalName,
                            "params" to bundle
                        )
                    ),
                    REQUEST_CODE_CANCEL_TASK
                )
            }
        }
        _change_time.setOnClickListener(ChangeTimeClickListener(this))
        pickup_tip_icon.setOnClickListener {

            val dialog = HintDialog(_mActivity)
            val msg = getString(R.string.pickup_task_dialog_tips)
            dialog.setMessage(msg)
            // Info-only dialog: the cancel view is hidden and both button callbacks are empty, so
            // it only shows the tip text.
            dialog.hintCancelView()
            dialog.setListener(object : HintDialog.ButtonClickListener {
                override fun leftClick() {

                }

                override fun rightClick() {
                }

            })
            dialog.show()
        }
        // Pickup goes through the customer check in AuthCheckClickListener rather than straight to
        // toPickDetail.
        tvPickup.setOnClickListener(AuthCheckClickListener())
        sendMessage.setOnClickListener {
            showSmsTemplateDialog()
        }
        dialPhone.setOnClickListener {
            hintSendPhone()
        }
        title.back.setOnClickListener {
            _mActivity.finish()
        }

        courierNote.setOnClickListener {
            showDialog()
        }

        transferType.setOnClickListener {
            toQuickPick()
        }
    }

    /**
     * Reports a finished call only when its number equals getFilterPhone of the source phone; any
     * other call returns false without a request. On a match, it sends one ReportCallItem with the
     * task id and 1, plus the call's durations, start time, type, hang-up type and channel 1. It
     * then returns true; the response value is discarded.
     */
    override suspend fun reportCall(item: ContactItem): Boolean {
        val isCurUserPhone = item.number == getFilterPhone(pickupData!!.src_phone)

        if (!isCurUserPhone) {
            return false
        }

        // A new Retrofit instance is built for each report, on the shared OkHttp client, with
        // fetchCallUrl() as the base URL.
        Retrofit.Builder()
            .client(OKHttpWrapper.getClientInstance())
            .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
            .baseUrl(fetchCallUrl())
            .build()
            .create(DeliverTaskService::class.java)
            .reportCall(
                ReportCallBody(
                    listOf(ReportCallItem(pickupData!!.id, 1)),
                    pickupData!!.src_phone,
                    item.diabolo_duration,
                    item.duration,
                    item.start_time,
                    getChannel(),
                    item.type,
                    item.hangup_type
                )
            ).awaitFlashResponse()


        return true
    }

    /**
     * Copies pickupData into the views. Only onViewPrepared calls it; later changes are applied to
     * single views by onActivityResult and changeTimePrivate.
     */
    private fun setViewData() {
        pickupData?.run {

            tv_address.text = ParcelTextFormatter.getStandAddress(
                src_province_name, src_city_name, src_district_name, src_detail_address
            )
            payType.tvMiddle.text = settlement_category_text
            customerName.tvMiddle.text = src_name
            noteText.tvMiddle.maxLines = 2
            // A null remark becomes empty, which hides the note row.
            val remark = remark ?: ""
            noteText.tvMiddle.text = remark
            noteText.visibility = if (remark.isEmpty()) View.GONE else View.VISIBLE
            parcelTotalNumber.tvMiddle.text = estimate_parcel_number.toString()
            tabDistance.tvMiddle.text = ParcelTextFormatter.getDistance(distance_meter)
            // The flag shows only for a task in state 1 that is marked abnormal.
            flagGroup.visibility = if (state == 1 && abnormal) View.VISIBLE else View.GONE
            tv_abnormal_text.text = marker_category_text
            // Category 9 is the marker that changeTimePrivate sets for a customer time change.
            // Only then is the desired-time row shown.
            changeTime.visibility = if (marker_category == 9) View.VISIBLE else View.GONE
            // desired_pickup_at is a Double, so it is converted to Long for formatting.
            changeTime.tvMiddle.text = DateTimeUtils.getStandardDate(desired_pickup_at.toLong())
            tabContacts.visibility = if (contact_name.isNullOrEmpty()) View.GONE else View.VISIBLE
            tabContacts.tvMiddle.text = contact_name
            // Hidden only when all four notes are null or empty.
            courierNote.visibility =
                if (speed_note.isNullOrEmpty() && ticket_detail_note.isNullOrEmpty() && up_country_note.isNullOrEmpty() && weighing_category_note.isNullOrEmpty())
                    View.GONE
                else
                    View.VISIBLE

            // Each present note gets a leading *, and notes are joined with newlines. For example,
            // only ticket_detail_note "A" and up_country_note "B" gives "*A\n*B". The ticket note
            // gets its newline only when a speed note comes before it.
            courierNote.text = "${if (speed_note.isNullOrEmpty()) "" else "*$speed_note"}" +
                    "${if (ticket_detail_note.isNullOrEmpty()) "" else "${if (speed_note.isNullOrEmpty()) "" else "\n"}*${ticket_detail_note}"}" +
                    "${if (up_country_note.isNullOrEmpty()) "" else "\n*${up_country_note}"}" +
                    if (weighing_category_note.isNullOrEmpty()) "" else "\n*${weighing_category_note}"

            pickup_tip_icon.visibility = if (pre_call_alert_icon) View.VISIBLE else View.GONE

            // Countdown and deadline are shown only when the task enables the countdown. Otherwise
            // any running countdown is stopped and both views are hidden.
            if (countdown_enabled) {
                pickupContactCountdown.visibility = View.VISIBLE
                // Deciding on the countdown needs a database read, so it runs in a coroutine tied
                // to the fragment's lifecycle.
                lifecycleScope.launchWhenCreated {
                    updateContactCountdown(this@run)
                }
                pickupContactCountdown.setOnClickListener {
                    // Only an underlined countdown opens the web page: the call URL for "sop" with
                    // "#/receive_sop" appended. Other taps do nothing.
                    if (pickupContactCountdown.isUnderlineText()) {
                        AnkoInternals.internalStartActivity(
                            requireActivity(),
                            FlashWebActivity::class.java,
                            arrayOf(
                                FlashWebActivity.WEB_PARAM_URL to fetchCallUrl(false, "sop") + "#/receive_sop"
                            )
                        )
                    }
                }

                pickupDeadline.visibility = View.VISIBLE
                // A task in state 1 with a timeout shows one of three texts: "Time out", today's
                // hour and minute, or "ND" when the deadline falls on another day. Any other case
                // shows a disabled deadline built from finished_at.
                if (state == 1 && timeoutAt != null) {
                    pickupDeadline.isEnabled = true
                    pickupDeadline.isSelected = false
                    //进行中
                    val currentTimeMillis = System.currentTimeMillis() / 1000
                    val timeOutAt = timeoutAt
                    if (currentTimeMillis > timeOutAt!!) {
                        pickupDeadline.text = "Time out"
                    } else {

                        if (DateUtils.isToday(timeoutAt!!.times(1000)))//判断是否为当天
                        {
                            pickupDeadline.text = "Today ${TimeFormatter.getTodayHMTime(timeoutAt!!)}"//展示时分
                        } else {
                            // isSelected marks the ND state on the view. It is reset to false at
                            // the top of this branch, so only this case leaves it set.
                            pickupDeadline.text = "ND"//展示ND字样
                            pickupDeadline.isSelected = true
                        }
                    }
                } else {
                    pickupDeadline.text = "Today ${TimeFormatter.getTodayHMTime(finished_at.toLong())}"
                    pickupDeadline.isSelected = false
                    pickupDeadline.isEnabled = false
                }

            } else {
                pickupContactCountdown.stopCountDown()
                pickupContactCountdown.visibility = View.GONE
                pickupDeadline.visibility = View.GONE
            }
        }
    }

    /**
     * Opens ID-card authentication for the task's client with input turned off. The result comes
     * back under request code 401; onActivityResult then stores the approval record id and calls
     * toPickDetail.
     */
    fun toAuthenticationPickUp(isSucess: Int = 0) {
        val bundle = Bundle()
        bundle.putString("customerId", pickupData?.client_id)
        bundle.putBoolean("is_can_input", false)
        startActivityForResult(
            AnkoInternals.createIntent(
                requireActivity(),
                AuthenticationActivity::class.java,
                arrayOf(
                    "fragment_class_name" to AuthenticationIdCardFragment::class.java.canonicalName,
                    "params" to bundle
                )
            ),
            401
        )
    }

    /**
     * Called after the customer check passes: either the customer is whitelisted, or a 401 result
     * has returned.
     */
    abstract fun toPickDetail()

    /**
     * Ticket id used by the base class, for example in reportCall and the contact lookups. It is
     * null until pickupData is loaded.
     */
    override fun getCurrentTicketId(): Int? {
        return pickupData?.id
    }

    /**
     * Always returns null on this screen.
     */
    override fun getCurrentPno(): Nothing? {
        return null
    }

    /**
     * Allows a time change only after a call of at least 6 s. It checks local history for the
     * ticket first, on a background dispatcher. Server history is fetched only when no local call
     * qualifies, and there the call must also have started after the start of today, in seconds.
     * For example, local calls of 3 s and 5 s fail, then a server call of 8 s from today returns
     * true.
     */
    suspend fun changeTimeEnable(id: Int): Boolean {

        val localCallHistory = withContext(Dispatchers.Default) {
            return@withContext localCallHistory(id)
        }

        var hasCallHistory = false

        for (ite in localCallHistory) {
            if (ite.duration >= 6) {
                hasCallHistory = true
                break
            }
        }

        if (!hasCallHistory) {
            //check the call history from the call center.
            val serverCallHistoryList = getServerCallHistory(id.toString())
            hasCallHistory =
                serverCallHistoryList.filter { it.duration >= 6 && it.start_time > DateTimeUtils.getTodayMilles() / 1000 }
                    .isNotEmpty()
        }

        return hasCallHistory
    }

    /**
     * The time-change and cancel results need RESULT_OK. The 401 authentication branch runs with
     * any result code as long as data is present.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_CHANGE_TIME) {

            if (data == null) return
            // A missing pickMarkData, or one that is not a ConfigItem, returns without changing
            // anything.
            val pickMarkData = data.extras?.getSerializable("pickMarkData") as? ConfigItem ?: return
            // A missing modifyTime falls back to 0.
            val pickupTimeStemp = data.getLongExtra("modifyTime", 0)

            // As in setViewData, marker id 9 shows the time row.
            changeTime.visibility = if (pickMarkData.id == 9L)
                View.VISIBLE else
                View.GONE
            tv_abnormal_text.text = pickMarkData.text
            flagGroup.visibility = View.VISIBLE
            changeTime.tvMiddle.text = DateTimeUtils.getStandardDate(pickupTimeStemp)
            // pickupData is updated as well, so later reads and anything handed on from it carry
            // the new marker and time.
            pickupData?.abnormal = true
            pickupData?.marker_category = pickMarkData.id.toInt()
            pickupData?.marker_category_text = pickMarkData.text
            pickupData?.desired_pickup_at = pickupTimeStemp.toDouble()
            flagPickup.setBackgroundResource(R.drawable.bg_flag_red)
            // Sets the host's result to OK while the screen stays open.
            _mActivity.setResult(Activity.RESULT_OK)
        } else if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_CANCEL_TASK) {
            _mActivity.setResult(Activity.RESULT_OK)
            // After a cancel, the screen closes at once with RESULT_OK.
            _mActivity.onBackPressed()
        }

        // The record id is stored on the activity's mPickTaskDetail, which onViewPrepared set to
        // the same object as pickupData.
        if (requestCode == 401 && data != null) {

            (_mActivity as? PickupActivity)?.mPickTaskDetail?.pickup_approve_record_id =
                data.extras?.getString("pickupApproveRecordId")
            toPickDetail()
        }
    }

    /**
     * Sends the new pickup time for this ticket behind a loading dialog that cannot be canceled.
     * Only when the response code is 1 does it apply marker 9, the change_order_time text and the
     * new time to the views and pickupData, as onActivityResult does. getCurrentTicketId()!!
     * requires pickupData to be loaded.
     */
    fun changeTimePrivate(time: Long) {
        lifecycleScope.launchWhenCreated {
            val loading = LoadingDialog(_mActivity)
            loading.setCancelable(false)
            loading.show()
            val response = Retrofit.Builder()
                .client(OKHttpWrapper.getClientInstance())
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .baseUrl(fetchCallUrl())
                .build()
                .create(TaskService::class.java)
                .pickupChangeTime(getCurrentTicketId()!!, PickupChangeTimeBody(time))
                .awaitFlashResponse()
            // Closes before the code is checked, so it closes whatever code comes back.
            loading.dismiss()
            if (response?.code == 1) {

                changeTime.visibility = View.VISIBLE
                tv_abnormal_text.text = getString(R.string.customer_change_time)
                flagGroup.visibility = View.VISIBLE
                changeTime.tvMiddle.text = DateTimeUtils.getStandardDate(time)
                pickupData?.abnormal = true
                pickupData?.marker_category = 9
                pickupData?.marker_category_text = getString(R.string.change_order_time)
                pickupData?.desired_pickup_at = time.toDouble()
                flagPickup.setBackgroundResource(R.drawable.bg_flag_red)
                _mActivity.setResult(Activity.RESULT_OK)
            }
        }
    }

    /**
     * Unregisters the call-state listener that the call buttons installed and clears its finish
     * callback, so no call events reach a destroyed fragment.
     */
    override fun onDestroy() {
        super.onDestroy()
        mFlashPhoneStateListener?.run {
            mTelephonyManager?.listen(this, PhoneStateListener.LISTEN_NONE)
            this.mCallFinishListener = null
        }
    }

    /**
     * The map must be stored first, because the three helpers read mMap and return early or do
     * nothing while it is null.
     */
    override fun onMapReady(googleMap: GoogleMap?) {
        if (googleMap == null) return
        mMap = googleMap
        enableMyLocation()
        moveToCurrentLocation()
        addSourceMarker()
    }

    /**
     * Sets up telephony, requests the map, loads the task and, if a task is present, fills the
     * screen and wires the listeners.
     */
    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        mTelephonyManager = _mActivity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val mapFragment = childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        // addSourceMarker, called from onMapReady, reads pickupData, which is loaded just below.
        mapFragment.getMapAsync(this)
        pickupData = arguments?.getSerializable(KEY_PICK_TASK_DETAIL) as? PickupData
        (_mActivity as? PickupActivity)?.mPickGetFinishTask = pickupData?.pick_get_unfinish_task
        (_mActivity as PickupActivity).mPickTaskDetail = pickupData
        // Without a task the screen shows a hint and closes before any view is filled or listener
        // wired.
        if (pickupData == null) {
            Toast.makeText(requireActivity(), R.string.hintReInputInfo, Toast.LENGTH_SHORT).show()
            _mActivity.finish()
            return
        }

        setViewData()
        initListener()
        // mDstPhone is the number that the dial button in changeTimehintDailePhone calls.
        mDstPhone = pickupData!!.src_phone
    }

    companion object {
        /**
         * Request codes and argument keys. 102 and 103 route results in onActivityResult.
         * KEY_PICK_TASK_DETAIL names both the incoming argument and the extra passed to the cancel
         * screen.
         */
        const val REQUEST_CODE_CHANGE_TIME = 102

        const val REQUEST_CODE_CANCEL_TASK = 103
        const val KEY_PICK_TASK_DETAIL = "pickTaskDetail"
        const val KEY_PICK_GET_UNFINISHED_TASK = "pick_get_unfinished_task"
        const val REQUEST_CODE_PICK_DETAIL = 101

    }

    override fun getLayoutRes() = R.layout.fragment_task_detials

    override fun getTicketType(): ContactTicketCategory = ContactTicketCategory.TICKET_PICKUP

    override fun getPositionCategory(): ContactPositionCategory {
        return ContactPositionCategory.POSITION_COURIER
    }

    /**
     * Sent as the channel in every call report from this screen.
     */
    override fun getChannel(): Int {
        return 1
    }


    /**
     * Decides whether to run the contact countdown from today's local call records for the ticket.
     * The first record counts if it lasted at least 6 s, or lasted 0 with a diabolo_duration of at
     * least 10; its start time becomes the countdown's reference. For a finished task, only
     * records started before finished_at are considered.
     */
    private suspend fun updateContactCountdown(
        pickupData: PickupData,
        newPickupData: PickupData = pickupData
    ) {
        // 判断下联系倒计时控件 是否应该显示的
        val recentCallStartAt =
            withContext(Dispatchers.Default) {
                val queryItemsByTicketId =
                    flashAppDatabase.flashContactsDao().queryItemsByTicketId(
                        DateTimeUtils.getTodayMilles() / 1000, pickupData.id
                    )
                val callItemList =
                    if (pickupData.state == PickupData.STATE_FINISH) {
                        queryItemsByTicketId.filter { it.start_time < newPickupData.finished_at }
                    } else {
                        queryItemsByTicketId
                    }
                val firstItemOrNull = callItemList.firstOrNull()
                firstItemOrNull?.run {
                    // For example, duration 4 with diabolo_duration 12 fails because the duration
                    // is not 0, while duration 0 with diabolo_duration 12 passes.
                    if (duration >= 6 || (duration == 0L && diabolo_duration >= 10)) {
                        start_time
                    } else {
                        null
                    }
                }
            }

        // A task in state 0 with no qualifying call has the countdown stopped and hidden; every
        // other case starts it. Views are looked up through view? because the view may be gone
        // when the coroutine resumes.
        if (pickupData.state == 0 && recentCallStartAt == null) {
            view?.findViewById<ContactCountDownView>(R.id.pickupContactCountdown)
                ?.stopCountDown()
            view?.findViewById<ContactCountDownView>(R.id.pickupContactCountdown)
                ?.visibility = View.GONE
        } else {
            // communicationTimeoutAt is read with !!, so it must be set whenever countdown_enabled
            // is true.
            view?.findViewById<ContactCountDownView>(R.id.pickupContactCountdown)
                ?.startCountDown(
                    System.currentTimeMillis(),
                    pickupData.communicationTimeoutAt!!,
                    recentCallStartAt
                )
        }
    }

    /**
     * Handles the pickup button. Non-couriers get a message; otherwise the customer info is
     * fetched for the task's client_id.
     */
    private inner class AuthCheckClickListener : View.OnClickListener {

        override fun onClick(view: View) {
            val userData = UserDataServiceFileImpl.getInstance().userInfo
            // Only a user known not to be a courier is stopped; a null user goes on.
            if (userData?.isCourier()?.not() == true) {
                val tip = getString(R.string.please_contact_ms_deal_with)
               Toast.makeText(requireActivity(), tip, Toast.LENGTH_SHORT).apply { show() }
                return
            }
            lifecycleScope.launchWhenCreated {
                val authenticationService = Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build()
                    .create(AuthenticationService::class.java)
                // client_id is read from the activity's mPickTaskDetail, the same object as
                // pickupData.
                val confirmInfoResponse =
                    authenticationService.getCustomerInfo(
                        ((_mActivity as? PickupActivity)?.mPickTaskDetail?.client_id)!!.toString()
                    ).awaitFlashResponse()
                // No customer data leads to ID-card authentication. A whitelisted customer goes
                // straight to toPickDetail. Any other customer goes to the confirmation fragment,
                // which gets the data and a callback bound to this fragment.
                if (confirmInfoResponse?.data == null) {
                    toAuthenticationPickUp()
                } else {
                    confirmInfoResponse.data?.apply {
                        if (this.in_white_list) {
                            toPickDetail()
                        } else {
                            start(AuthenticationConfirmFragment(ApproveResultCallback(this, this, this@BaseTaskDetailsFragment)).also { it.mData = this })
                        }
                    }

                }
            }


        }
    }
}
