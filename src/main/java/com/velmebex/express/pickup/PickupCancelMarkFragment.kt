/*
 * Lists the cancel marks for one pickup task, runs the checks a chosen mark needs before it can be
 * submitted, and sends the cancellation. onViewPrepared reads the task from the arguments, then
 * initResource fills listMaker from a server endpoint or local config and builds the tag adapter,
 * initData builds the day/hour/minute picker, and initListener wires the tag and confirm clicks. A
 * tag click goes to dealCancelTask, which may check call history, show a dialog or open another
 * page before it sets markInfo. judgeSubmit shows the confirm button only while markInfo is set,
 * and confirm calls markOrder, which posts markInfo and subCode and on success hands them back to
 * the activity.
 */
package com.velmebex.express.pickup

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.bigkoo.pickerview.OptionsPickerView
import com.bigkoo.pickerview.listener.OnDismissListener
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.call.FlashErrorResponse
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.call.ContactTicketCategory
import com.velmebex.express.configuration.ConfigurationReader
import com.velmebex.express.configuration.data.ConfigItem
import com.velmebex.express.configuration.data.ContactItem
import com.velmebex.express.courier.R
import com.velmebex.express.delivery.basetag.BaseTagFragment
import com.velmebex.express.login.Login
import com.velmebex.express.pickup.data.DayData
import com.velmebex.express.pickup.data.HourData
import com.velmebex.express.pickup.data.MinuteData
import com.velmebex.express.task.DeliverTaskService
import com.velmebex.express.task.TaskService
import com.velmebex.express.task.data.PickupCancelBody
import com.velmebex.express.task.data.PickupData
import com.velmebex.express.task.data.ReportCallBody
import com.velmebex.express.task.data.ReportCallItem
import com.velmebex.express.util.DateTimeUtils
import com.velmebex.express.util.getFilterPhone
import com.velmebex.widget.dialog.LoadingDialog
import com.velmebex.widget.flowlayout.FlowLayout
import com.velmebex.widget.flowlayout.TagAdapter
import com.velmebex.widget.flowlayout.TagFlowLayout
import kotlinx.android.synthetic.main.fragment_pickup_tag.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.alert
import org.jetbrains.anko.okButton
import retrofit2.Retrofit
import java.io.Serializable
import java.util.ArrayList
import java.util.HashSet
import com.velmebex.express.courier.R.id as ViewIds
import kotlinx.coroutines.launch

class PickupCancelMarkFragment : BaseTagFragment() {
    /**
     * Built in initData, its three columns must stay index-aligned: entry i of dayItems pairs with
     * entry i of mHoursLists and of mMinuteList.
     */
    lateinit var pvOptions: OptionsPickerView<Any>
    /**
     * Chosen pickup time, set by the picker's select callback. Null means no time has been picked,
     * which blocks submit for CHANGE_TIME_MARK_ID and lets the picker's dismiss listener undo the
     * mark.
     */
    private var selectedTime: Long? = null

    /**
     * Task passed under the pickTaskDetail argument; several methods dereference it with !!, so
     * they throw if it is absent or of another type.
     */
    private var mPickupData: PickupData? = null

    private val dayItems = ArrayList<Any>()
    private val mHoursLists = ArrayList<Any>()
    private val mMinuteList = ArrayList<Any>()

    /**
     * Sub reason code sent with the cancel. It is reset to 0 at the start of each dealCancelTask
     * and set only by the customer-cancel branch or the sub reason list.
     */
    var subCode = 0L

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        // The base screen holds the phone service, on which a call dialled from the mark hints is listened to.
        super.onViewPrepared(view, savedInstanceState)
        // Read first because the three init calls and the phone line below all use the task.
        mPickupData = arguments?.getSerializable("pickTaskDetail") as? PickupData
        initResource()
        initData()
        initListener()
        // Destination phone that reportCall compares each call against, taken from the task's
        // src_phone.
        mDstPhone = mPickupData!!.src_phone
    }

    override fun getCurrentPno(): String {
        return mPickupData?.id.toString()
    }

    override fun getCurrentTicketId(): Int? {
        return mPickupData?.id
    }

    override fun getTicketType(): ContactTicketCategory {
        return ContactTicketCategory.TICKET_PICKUP
    }

    override suspend fun reportCall(contactItem: ContactItem): Boolean {
        // Only calls whose number equals the task phone after getFilterPhone are reported; any
        // other call returns false and sends no request.
        if (contactItem.number != getFilterPhone(mDstPhone ?: "")) {
            return false
        }
        // A fresh Retrofit client on the fetchCallUrl base posts one report item for this task id,
        // with the call's number, durations, start time, channel, type and hang-up type.
        Retrofit.Builder()
            .client(OKHttpWrapper.getClientInstance())
            .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
            .baseUrl(fetchCallUrl())
            .build()
            .create(DeliverTaskService::class.java)
            .reportCall(
                ReportCallBody(
                    listOf(ReportCallItem(mPickupData!!.id, 1)),
                    contactItem.number,
                    contactItem.diabolo_duration,
                    contactItem.duration,
                    contactItem.start_time,
                    getChannel(),
                    contactItem.type,
                    contactItem.hangup_type
                )
            )
            .awaitFlashResponse()
        // Reached once the awaited report returns; its response is not examined.
        return true
    }

    /**
     * Used by the dialog callbacks and by openParcelIllegal to undo a half-made choice: it drops
     * the mark, empties the tag selection and hides confirm.
     */
    override fun clearChoose() {
        markInfo = null
        flowMark.adapter?.setSelectedList(HashSet())
        judgeSubmit()
    }


    override fun judgeSubmit() {
        // The asynchronous checks in dealCancelTask call this again after they set or skip
        // markInfo.
        markConfirm.visibility = if (markInfo != null) View.VISIBLE else View.GONE
    }


    private fun markOrder() {
        // The loading dialog stays up for the whole request and is dismissed in finally, whether
        // the request succeeds or throws.
        val dialog = LoadingDialog(_mActivity)
        dialog.show()
        lifecycleScope.launchWhenCreated {
            try {
                // markInfo is non-null here because the confirm listener returns early when it is
                // null; its id is narrowed to Int for the body.
                val pickupCancel = Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build()
                    .create(TaskService::class.java)
                    .pickupCancel(
                        mPickupData!!.id,
                        PickupCancelBody(markInfo!!.id.toInt(), null, subCode)
                    ).awaitFlashResponse(false, true)
                // Checking flowMark skips the toast and finish when the view can no longer be
                // found. A response whose code is not 1 does nothing here.
                if (flowMark != null && pickupCancel?.code == 1) {
                    val showMsg = pickupCancel.data?.lazada_shopee_cancel_ticket_msg
                    Toast.makeText(
                        requireActivity(),
                        if (TextUtils.isEmpty(showMsg)) {
                            // Falls back to the default success text when the server message is
                            // null or empty.
                            getString(R.string.submitSuccess)
                        } else {
                            showMsg!!
                        },
                        Toast.LENGTH_SHORT
                    ).show()
                    finishWithResult()
                }
            } catch (error: FlashErrorResponse) {
                // Known error codes go to re-login or to a titled dialog; any other code shows the
                // server's message.
                when (error.errorResponse.code) {
                    100112 -> Login.instance.reLogin()
                    101917 -> errorDialog(
                        getString(R.string.repeat_create_order),
                        getString(R.string.this_customer_havent_been_or_done_task)
                    )
                    101918 -> errorDialog(
                        getString(R.string.have_done_pickup),
                        getString(R.string.this_customer_havent_down_task)
                    )
                    else -> Toast.makeText(
                        requireActivity(),
                        error.errorResponse.message,
                        Toast.LENGTH_LONG
                    ).show()
                }
            } finally {
                dialog.dismiss()
            }
        }
    }

    private fun finishWithResult() {
        // Returns the chosen mark and, only when a time was picked, the new time; the caller reads
        // them under the companion keys.
        _mActivity.setResult(Activity.RESULT_OK, Intent().also {
            it.putExtra(PICK_MARK_DATA_KEY, markInfo as Serializable)
            if (selectedTime != null) {
                it.putExtra(MODIFY_TIME_KEY, selectedTime!!)
            }
        })
        _mActivity.finish()
    }

    private fun initData() {
        judgeSubmit()
        // The day entries are this base plus 0, 86400 or 172800, that is zero, one or two days
        // counted in seconds.
        val second = DateTimeUtils.getBaseTime()
        // Today can still be chosen until 17:50
        if (DateTimeUtils.getCurrentHour() < 18 && !(DateTimeUtils.getCurrentHour() == 17 && DateTimeUtils.getCurrentMinute() >= 50)) {
            dayItems.add(DayData(second, resources.getString(R.string.today)))
            dayItems.add(DayData(second + 86400, resources.getString(R.string.tomorrow)))
            dayItems.add(DayData(second + 172800, resources.getString(R.string.after_tomorrow)))
        } else {
            // With today dropped, index 0 is tomorrow, so the picker columns below must not get a
            // today entry.
            dayItems.add(DayData(second + 86400, resources.getString(R.string.tomorrow)))
            dayItems.add(DayData(second + 172800, resources.getString(R.string.after_tomorrow)))
        }
        val hourTomorrowaftertomorrow: MutableList<Any> = ArrayList()
        val minuteTomorrowaftertomorrow: MutableList<Any> = ArrayList()
        val minuteData: MutableList<Any> = ArrayList()
        // Six slots per hour: 0, 10, 20, 30, 40 and 50 minutes.
        for (i in 0 until 6) {
            minuteData.add(MinuteData(i * 10))
        }
        // Hours 8 to 17, every one sharing the same minute list, so tomorrow and the day after
        // each offer 10 × 6 = 60 slots.
        for (i in 8 until 18) {
            hourTomorrowaftertomorrow.add(HourData(i))
            minuteTomorrowaftertomorrow.add(minuteData)
        }
        // Added twice, once for tomorrow and once for the day after; both entries point to the
        // same lists.
        mHoursLists.add(hourTomorrowaftertomorrow)
        mHoursLists.add(hourTomorrowaftertomorrow)
        mMinuteList.add(minuteTomorrowaftertomorrow)
        mMinuteList.add(minuteTomorrowaftertomorrow)
        // Three days means today was kept, so its shorter lists are built here and put at index 0
        // to line up with dayItems.
        if (dayItems.size == 3) {
            val minutetoday: MutableList<Any> = ArrayList()
            val hourtoday: MutableList<Any> = ArrayList()
            // Today starts at 8 or at the current hour; if the current minute is 50 or later, no
            // slot is left in that hour and it moves on to the next hour.
            var beginTime = if (DateTimeUtils.getCurrentHour() < 8) 8 else DateTimeUtils.getCurrentHour()
            if (beginTime == DateTimeUtils.getCurrentHour() && DateTimeUtils.getCurrentMinute() >= 50) {
                beginTime += 1
            }
            for (i in beginTime until 18) {
                hourtoday.add(HourData(i))
                val temp = ArrayList<Any>()
                var beginMinute = 0
                if (i == DateTimeUtils.getCurrentHour()) {
                    // Skips the slot in progress: at 14:23 this gives 23/10+1 = 3, so hour 14
                    // offers 30, 40 and 50. At 14:55 the start already moved to 15, and that hour
                    // shows all six slots.
                    beginMinute = DateTimeUtils.getCurrentMinute() / 10 + 1
                }
                for (j in beginMinute until 6) {
                    temp.add(MinuteData(j * 10))
                }
                minutetoday.add(temp)
            }
            // Inserted at the front, not appended, so that index 0 of each column is today.
            mHoursLists.add(0, hourtoday)
            mMinuteList.add(0, minutetoday)
        }
        pvOptions = OptionsPickerView.Builder(requireContext(),
            OptionsPickerView.OnOptionsSelectListener { options1: Int, options2: Int, options3: Int, _: View? ->
                val dayData = dayItems[options1] as DayData
                // The picker's three indexes walk the nested lists built above: the day, then that
                // day's hour, then that hour's minute list.
                val hourData = (mHoursLists[options1] as ArrayList<*>)[options2] as HourData
                val minuteData1 = ((mMinuteList[options1] as ArrayList<*>)[options2] as ArrayList<*>)[options3] as MinuteData
                val showText = dayData.pickerViewText + "\t" + hourData.pickerViewText + ":" + minuteData1.pickerViewText
                // The stored time is the day base plus the hour and minute offsets carried by the
                // data objects.
                selectedTime = dayData.baseTimeMills + hourData.hourOffset + minuteData1.minuteOffset
                secondPickupTime.tvMiddle.text = showText
            })
            .setSubmitText(resources.getString(com.velmebex.express.update.R.string.confirm))
            .setCancelText(resources.getString(com.velmebex.express.update.R.string.cancel))
            .setTitleText(resources.getString(R.string.changeTimeTitle))
            .setSubCalSize(14)
            .setTitleSize(16)
            .setTitleColor(Color.BLACK)
            .setSubmitColor(Color.BLUE)
            .setCancelColor(Color.BLUE)
            .setContentTextSize(16)
            .setLinkage(true)
            .isCenterLabel(false)
            .setCyclic(false, false, false)
            .setSelectOptions(0, 0, 0)
            .setOutSideCancelable(false)
            .isDialog(true)
            .build()
        // Linkage is on, so the second and third columns are given as nested lists indexed by the
        // column before them.
        pvOptions.setPicker(dayItems, mHoursLists as List<List<Any>>, mMinuteList as List<List<List<Any>>>)
        pvOptions.setOnDismissListener(OnDismissListener {
            // Closing the picker without a time undoes the mark choice and hides the time row.
            if (selectedTime == null) {
                flowMark.adapter?.setSelectedList(HashSet())
                markInfo = null
                secondPickupTime.visibility = View.GONE
            }
        })
    }

    private fun initListener() {
        markTitle.back.setOnClickListener { _mActivity.finish() }
        markConfirm.setOnClickListener {
            // Two guards before submitting: a mark must be chosen, and the change-time mark also
            // needs a picked time.
            if (markInfo == null) {
                Toast.makeText(requireActivity(), R.string.choose_mark_hint, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            if (markInfo != null && CHANGE_TIME_MARK_ID == markInfo!!.id && selectedTime == null) {
                Toast.makeText(requireActivity(), R.string.choose_time_hint, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            markOrder()
        }
        flowMark.setOnTagClickListener(object : TagFlowLayout.OnTagClickListener {
            override fun onTagClick(view: View, position: Int, parent: FlowLayout) {
                // Clicking the selected mark again deselects it
                val item = if (markInfo == listMaker[position]) null else listMaker[position]
                // A newly clicked mark is not selected yet: markInfo is cleared and dealCancelTask
                // decides, sometimes only after an asynchronous check, whether to set it, so the
                // judgeSubmit that follows hides confirm in the meantime.
                if (item != null) {
                    markInfo = null
                    dealCancelTask(item)
                    judgeSubmit()
                    return
                }
                markInfo = item
                judgeSubmit()
            }
        })
    }

    fun initView() {
        // The adapter wraps listMaker, so it is built once initResource has filled that list; each
        // tag shows its ConfigItem text.
        flowMark.adapter = object : TagAdapter<Any>(listMaker) {
            override fun getView(parent: FlowLayout, position: Int, t: Any): View {
                val textView = View.inflate(context, R.layout.textview_mark, null) as TextView
                val markItem = t as ConfigItem
                textView.text = markItem.text
                return textView
            }
        }
    }

    fun dealCancelTask(mark: ConfigItem, isNotMark: Boolean = false) {
        // Cleared so that a subCode left from an earlier mark is never sent with this one.
        subCode = 0L
        // Branches are tried in order; a mark id that matches none of them is selected at once.
        when {
            mark.id == CUSTOMER_CANCEL -> {
                // The check runs in a coroutine after onTagClick has already hidden confirm, so
                // this block calls judgeSubmit itself once the result is known.
                lifecycleScope.launchWhenCreated {
                    val dialog = LoadingDialog(_mActivity)
                    dialog.setCancelable(false)
                    dialog.show()
                    val currentTicketId = getCurrentTicketId()!!
                    val callDurationMoreThan6 = callDurationMoreThan6(currentTicketId)
                    dialog.dismiss()
                    // Without a call of 6 seconds or more, the courier is asked to dial first and
                    // no mark is set.
                    if (!callDurationMoreThan6) {
                        hintDailePhone(mark, getString(R.string.custmerChangeTimeTagHint))
                        judgeSubmit()
                    } else {
                        // When the task's enabled flag is set and the mark already carries a sub
                        // code from the server list, the mark is chosen with that code and no sub
                        // reason list is shown.
                        if (mPickupData != null && mPickupData!!.lazada_enabled && mark.subCode != null) {
                            markInfo = mark
                            subCode = mark.subCode!!
                            judgeSubmit()
                            return@launchWhenCreated
                        }
                        // Otherwise the sub reasons come from local config; a null or empty list
                        // leaves the mark unselected.
                        val markConfigList: List<ConfigItem>? = ConfigurationReader.instance().getCancelTaskElementMarkConfigListFromJson("sub_marker_category", 80)
                        if (markConfigList != null && markConfigList.size > 0) {
                            hintCancelReason(markConfigList, mark)
                        }
                    }
                }


            }
            mark.id == CONNECT_FAILED -> {
                lifecycleScope.launchWhenCreated {
                    val dialog = LoadingDialog(_mActivity)
                    dialog.setCancelable(false)
                    dialog.show()
                    val currentTicketId = getCurrentTicketId()!!
                    // The mark is selected only when the call history shows a failed connection;
                    // otherwise the courier is asked to dial.
                    val connectFailed = connectFailed(currentTicketId)
                    dialog.dismiss()
                    if (connectFailed) {
                        markInfo = mark
                    } else {
                        hintDailePhone(mark, getString(R.string.connected_failed))
                    }
                    judgeSubmit()
                }
            }
            // These marks are handled on the parcel page rather than here.
            PARCEL_ILLEGAL.contains(mark.id) -> openParcelIllegal(mark)
            mark.id == ADDRESS_ERROR -> {
                lifecycleScope.launchWhenCreated {
                    val dialog = LoadingDialog(_mActivity)
                    dialog.setCancelable(false)
                    dialog.show()
                    val currentTicketId = getCurrentTicketId()!!
                    val callDurationMoreThan6 = callDurationMoreThan6(currentTicketId)
                    dialog.dismiss()
                    // Same call-length rule as the customer-cancel branch, except that a long
                    // enough call selects the mark directly.
                    if (callDurationMoreThan6) {
                        markInfo = mark
                    } else {
                        hintDailePhone(mark, getString(R.string.custmerChangeTimeTagHint))
                    }
                    judgeSubmit()
                }
            }
            mark.id == EMPTY_PHONE -> {
                lifecycleScope.launchWhenCreated {
                    val dialog = LoadingDialog(_mActivity)
                    dialog.setCancelable(false)
                    dialog.show()
                    // The result has three outcomes: true and false each open the phone dialog
                    // with that value passed as phoneExist, and any other result asks the courier
                    // to dial.
                    val phoneNotExist = phoneNotExist(getCurrentTicketId().toString(), mDstPhone)
                    dialog.dismiss()

                    when (phoneNotExist) {
                        true -> phoneExistDialog(mark, getString(R.string.custmerPhoneNumEmptyExistRecondHint), true)
                        false -> phoneExistDialog(mark, getString(R.string.custmerPhoneNumEmptyNoExistTagHint), false)
                        else -> hintDailePhone(mark, getString(R.string.tag_second_empty_phone_confirm_tips), getString(R.string.if_tricks_will_be_punished))
                    }

                }
            }
            // Ids in cancelBoxCallMarkIds follow the same rule as ADDRESS_ERROR; the companion
            // setter can replace that list.
            cancelBoxCallMarkIds.contains(mark.id) -> {
                lifecycleScope.launchWhenCreated {
                    val dialog = LoadingDialog(_mActivity)
                    dialog.setCancelable(false)
                    dialog.show()
                    val currentTicketId = getCurrentTicketId()!!
                    val callDurationMoreThan6 = callDurationMoreThan6(currentTicketId)
                    dialog.dismiss()
                    if (callDurationMoreThan6) {
                        markInfo = mark
                    } else {
                        hintDailePhone(mark, getString(R.string.custmerChangeTimeTagHint))
                    }
                    judgeSubmit()
                }
            }
            // Ids in cancelPhotoMarkIds also go to the parcel page.
            cancelPhotoMarkIds.contains(mark.id) -> {
                openParcelIllegal(mark)

            }
            else -> markInfo = mark
        }
    }

    private fun openParcelIllegal(mark: ConfigItem) {
        // Passes the mark id and the task id to the parcel page, then clears the choice here, so
        // on return no mark is shown as selected.
        val parcelIsIllegalFragment = ParcelIsIllegalFragment()
        parcelIsIllegalFragment.arguments = Bundle().also {
            it.putLong("markId", mark.id)
            it.putInt("task_id", mPickupData!!.id)
        }
        start(parcelIsIllegalFragment)
        clearChoose()
    }

    override fun getLayoutRes(): Int = R.layout.fragment_pickup_tag

    fun phoneExistDialog(
        mark: ConfigItem,
        messageHint: String,
        phoneExist: Boolean,
        dia_text: String? = getString(com.velmebex.express.update.R.string.confirm)
    ) {
        // hint_dial_view is the dialog body; a null dia_text is passed on as an empty string.
        val contentView = LayoutInflater.from(context).inflate(R.layout.hint_dial_view, null)
        // The ref is filled once show() returns; the dialog's buttons dismiss it through the ref.
        val dialog = Ref.ObjectRef<DialogInterface?>()
        dialog.element = alert(_mActivity, PhoneExistDialogSetup(this, phoneExist, messageHint, contentView, mark, dia_text ?: "", dialog)).show()

    }

    private fun errorDialog(title: String, message: String) {
        // dialog is assigned only after show(), so the OK lambda reads it at click time, when it
        // is already set.
        var dialog: DialogInterface? = null
        dialog = alert(_mActivity) {
            this.title = title
            this.message = message
            isCancelable = false
            okButton { dialog?.dismiss() }
        }.show()
    }

    private fun hintCancelReason(cancelReasonList: List<ConfigItem>, mark: ConfigItem) {
        var dialog: DialogInterface? = null
        dialog = alert(_mActivity) {
            // Each row is one sub reason; picking a row keeps the parent mark and sends that row's
            // id as subCode.
            items(cancelReasonList.map { it.text.toString() }) { _, index ->
                markInfo = mark
                subCode = cancelReasonList[index].id
                judgeSubmit()
                dialog?.dismiss()
            }
        }.show()
    }

    /**
     * Local history is read off the main thread first, and a non-null answer from
     * connectFailedInner decides. Otherwise server history starting from today (milliseconds
     * divided down to seconds) is checked the same way, and false is returned when neither source
     * decides.
     */
    suspend fun connectFailed(taskId: Int): Boolean {
        val callHistory = withContext(Dispatchers.Default) {
            localCallHistory(taskId)
        }
        connectFailedInner(callHistory)?.let {
            return it
        }
        val serverCallHistory = getServerCallHistory(taskId.toString())
        connectFailedInner(serverCallHistory.filter {
            it.start_time >= DateTimeUtils.getTodayMilles() / 1000
        })?.let {
            return it
        }

        return false
    }


    /**
     * True if any local call lasted 6 or more, or any server call did and started after today's
     * start. A 5-second call today gives false, and so does a 10-second server call from before
     * today.
     */
    suspend fun callDurationMoreThan6(taskId: Int): Boolean {
        val localCallHistory = withContext(Dispatchers.Default) {
            localCallHistory(taskId)
        }
        if (localCallHistory.find {
                it.duration >= 6
            } != null) {
            return true
        }

        // Only today's server calls count
        val serverCallHistory = getServerCallHistory(taskId.toString())
        if (serverCallHistory.find { it.duration >= 6 && it.start_time > DateTimeUtils.getTodayMilles() / 1000 } != null) {
            return true
        }

        return false
    }

    companion object {
        /**
         * Keys for the result extras written by finishWithResult.
         */
        const val PICK_MARK_DATA_KEY = "pickMarkData"
        const val MODIFY_TIME_KEY = "modifyTime"

        // Marks that need a call of at least 6 seconds first
        private var cancelBoxCallMarkIds: List<Long> = listOf(111L, 107L, 108L, 109L, 110L)

        // Marks that open the parcel page
        private var cancelPhotoMarkIds: List<Long> = listOf(105L, 106L, 84L, 86L, 87L)

        /**
         * The setters replace the lists held in the companion object, so a new list applies to
         * every instance's dealCancelTask from then on.
         */
        var PARCEL_CANCEL_BOX_PHOTO: List<Long>
            get() = cancelPhotoMarkIds
            set(value) {
                cancelPhotoMarkIds = value
            }

        var PARCEL_CANCEL_BOX_CALL: List<Long>
            get() = cancelBoxCallMarkIds
            set(value) {
                cancelBoxCallMarkIds = value
            }
        /**
         * Mark id that requires a picked time before submit.
         */
        const val CHANGE_TIME_MARK_ID = 9L
    }



    fun initResource() {
        // Runs once the lifecycle is at least CREATED; a non-cancelable loading dialog stays up
        // while the reasons load.
        lifecycleScope.launchWhenCreated {
            val dialog = LoadingDialog(_mActivity)
            dialog.setCancelable(false)
            dialog.show()
            when {
                // The reason source is chosen in order: the enabled flag or special type 1 first,
                // then type 8, then type 2, else local config. A task that matches several of
                // these takes the first.
                mPickupData?.lazada_enabled == true || mPickupData?.special_customer_type == 1 -> {
                    Retrofit.Builder()
                        .client(OKHttpWrapper.getClientInstance())
                        .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                        .baseUrl(fetchCallUrl())
                        .build()
                        .create(TaskService::class.java)
                        .getLazadaCancelReason()
                        .awaitFlashResponse()?.let { resultData ->
                            // A reason with sub reasons becomes one item per sub reason, keyed by the parent code
                            val it = resultData.data?.filterNotNull()?.map {
                                // Flattening example: a reason with code 5 and sub reasons 51 and
                                // 52 becomes two items, id 5 with subCode 51 and id 5 with subCode
                                // 52, while a reason without sub reasons becomes one item with no
                                // subCode.
                                if (!it.sub_reason_list.isNullOrEmpty()) it.sub_reason_list!!.map { reason ->
                                    ConfigItem(
                                        it.code.toLong(),
                                        reason.meassage,
                                        subCode = reason.code.toLong()
                                    )
                                } else {
                                    arrayListOf(
                                        ConfigItem(it.code.toLong(), it.meassage)
                                    )
                                }
                            }?.flatten()
                            it?.let { itTemp ->
                                listMaker.addAll(itTemp)
                            }
                        }
                    // Built even when the request returned nothing, so the adapter also exists for
                    // an empty list.
                    initView()
                }
                mPickupData?.special_customer_type == 8 -> {
                    Retrofit.Builder()
                        .client(OKHttpWrapper.getClientInstance())
                        .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                        .baseUrl(fetchCallUrl())
                        .build()
                        .create(TaskService::class.java)
                        .getBoxCancelReason()
                        .awaitFlashResponse()?.let { resultData ->
                            val it = resultData.data?.filterNotNull()?.map {
                                ConfigItem(it.code.toLong(), it.meassage)
                            }
                            it?.let { itTemp ->
                                listMaker.addAll(itTemp)
                            }
                        }
                    // Type 8 also hides the title tips view.
                    requireView().findViewById<TextView>(ViewIds._title_tips).visibility = View.GONE
                    initView()
                }
                mPickupData?.special_customer_type == 2 -> {
                    Retrofit.Builder()
                        .client(OKHttpWrapper.getClientInstance())
                        .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                        .baseUrl(fetchCallUrl())
                        .build()
                        .create(TaskService::class.java)
                        .getShopeeCancelReason()
                        .awaitFlashResponse()?.let { resultData ->
                            val it = resultData.data?.map {
                                ConfigItem(it.code.toLong(), it.message)
                            }
                            it?.let { itTemp ->
                                listMaker.addAll(itTemp)
                            }
                        }
                    initView()
                }
                else -> {
                    // Local config is read with the keys marker_category, 2 and 6; a null result
                    // leaves the adapter unbuilt.
                    ConfigurationReader.instance().getCancelTaskMarkConfigListFromJson(
                        "marker_category",
                        2,
                        6
                    )?.let { listTemp ->
                        listMaker.addAll(listTemp)
                        initView()
                    }
                }
            }
            dialog.dismiss()
            // Any source that yields no marks ends in the empty-list alert.
            if (listMaker.isEmpty()) {
                requireActivity().alert {
                    createEmptyListAlert(this@PickupCancelMarkFragment)
                }.show()
            }
        }
    }
}
