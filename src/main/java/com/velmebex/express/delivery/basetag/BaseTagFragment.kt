/*
 * Decides, from recorded call history, whether a courier may apply a delivery "mark" (tag), shows
 * the dialogs that allow or refuse it, and reports calls to the server. Each check reads local
 * history from DeliveryHelper.deliveryService on Dispatchers.Default, then server history through
 * getServerCallHistory, and some also read the Android call log. Durations and start_time values
 * are compared against the delivery's created_at or against today's start in seconds.
 * dealWithReserveTag routes a chosen mark to one of these checks while a loading dialog is shown,
 * then either records markInfo, opens ChangeTimeFragment or shows a hint dialog, and finally calls
 * judgeSubmit. The mark ids live in companion vars that setType rewrites.
 */
package com.velmebex.express.delivery.basetag

import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.velmebex.express.courier.R.layout as LayoutRes
import com.velmebex.express.courier.R.string as StringRes
import com.velmebex.express.courier.R.id as ViewIds
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.configuration.data.ConfigItem
import com.velmebex.express.configuration.data.ContactItem
import com.velmebex.express.helper.DeliveryHelper
import com.velmebex.express.task.DeliverTaskService
import com.velmebex.express.util.DateTimeUtils
import com.velmebex.widget.dialog.HintDialog
import kotlin.comparisons.compareValues
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AlertBuilder
import retrofit2.Retrofit
import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.provider.CallLog
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import androidx.lifecycle.lifecycleScope
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.call.CallReporter
import com.velmebex.express.call.ContactPositionCategory
import com.velmebex.express.configuration.data.ContactsListCounter
import com.velmebex.express.delivery.ChangeTimeFragment
import com.velmebex.express.delivery.DeliveryActivity
import com.velmebex.express.task.data.DeliveryData
import com.velmebex.express.task.data.ReportCallBody
import com.velmebex.express.task.data.ReportCallItem
import com.velmebex.express.util.getFilterPhone
import com.velmebex.call.listener.CallStateListener
import com.velmebex.express.delivery.basetag.getServerCallHistory as queryServerCallHistory
import com.velmebex.express.delivery.basetag.getTransferCallHistory as queryTransferCallHistory
import com.velmebex.res.app.R
import com.velmebex.widget.dialog.LoadingDialog
import com.velmebex.widget.flowlayout.TagFlowLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.anko.alert
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Subclasses supply judgeSubmit, clearChoose and transferOrder, which start empty here, and may
 * override the open suspend checks to change which history sources count.
 */
abstract class BaseTagFragment : LoggingFragment(), CallReporter {
    var EMPTY_PHONE: Long = 85
    /**
     * Opens ChangeTimeFragment for the chosen mark with request code 11, then clears the tag
     * selection half a second later.
     */
    open fun toChangeFragment(mark: ConfigItem, isNotMark: Boolean) {
        val changeTimeFragment = ChangeTimeFragment()
        val bundle = Bundle()
        // arguments!! throws if the fragment was created without arguments; a missing "task_id"
        // becomes an empty string.
        bundle.putString("task_id", arguments!!.getString("task_id", ""))
        bundle.putString(
            "title", mark.text
        )
        bundle.putBoolean("chooseTag", isNotMark)
        changeTimeFragment.arguments = bundle
        startForResult(changeTimeFragment, 11)
        // requireView throws if the view is already destroyed, and R.id.flowMark must exist in the
        // subclass layout or findViewById returns null and the call fails; the 500 ms delay lets
        // the navigation start before the selection is reset.
        this.requireView().findViewById<TagFlowLayout>(R.id.flowMark).postDelayed({
            clearChoose()
        }, 500)
    }

    /**
     * Called after each reserve-tag check completes and after the confirm button of
     * EmptySecondDialog; does nothing unless overridden.
     */
    open fun judgeSubmit() {
    }

    /**
     * Resets the tag selection; called after navigation, on cancelling EmptySecondDialog and on
     * its confirm button.
     */
    open fun clearChoose() {

    }

    /**
     * Both lateinit fields must be assigned before reportCall runs, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mDstPhone: String
    lateinit var mDeliveryData: DeliveryData
    /**
     * Value 1 selects POSITION_KEEPER in getPositionCategory; any other value means courier.
     */
    var mCurrentFrom = 0
    var mTelephonyManager: TelephonyManager? = null
    var mFlashPhoneStateListener: CallStateListener? = null

    /**
     * The telephony manager is fetched here so onDestroy can unregister the listener later.
     */
    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        mTelephonyManager = _mActivity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    }

    // Reads the most recent system call log entry for the given number
    @SuppressLint("MissingPermission")
    private fun queryCallLogs(context: Context, phone: String): List<ContactItem> {
        // Holds at most one item, because only the first cursor row is read.
        val contactItems = ArrayList<ContactItem>()
        // LAST_MODIFIED is only requested from API 24 (N) on, so older devices use the shorter
        // projection.
        val projection =
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    arrayOf(
                            CallLog.Calls._ID,
                            CallLog.Calls.NUMBER,
                            CallLog.Calls.DURATION,
                            CallLog.Calls.TYPE,
                            CallLog.Calls.DATE
                    )
                } else {
                    arrayOf(
                            CallLog.Calls._ID,
                            CallLog.Calls.NUMBER,
                            CallLog.Calls.DURATION,
                            CallLog.Calls.TYPE,
                            CallLog.Calls.DATE,
                            CallLog.Calls.LAST_MODIFIED

                    )
                }
        // Exact match on the stored number, newest first; a number stored in another format does
        // not match.
        val cursor =
          context.contentResolver.query(
            CallLog.Calls.CONTENT_URI,
            projection,
            "${CallLog.Calls.NUMBER} = ?",
            arrayOf(phone),
            "${CallLog.Calls.DATE} DESC"
          )
        // use closes the cursor even if a column read throws; a null cursor yields an empty list.
        cursor?.use {
            if (it.moveToNext()) {
                val id = it.getLong(it.getColumnIndex(CallLog.Calls._ID))
                val duration = it.getLong(it.getColumnIndex(CallLog.Calls.DURATION))
                val type = it.getInt(it.getColumnIndex(CallLog.Calls.TYPE))
                val date = it.getLong(it.getColumnIndex(CallLog.Calls.DATE))
                // Before API 24 there is no LAST_MODIFIED column, so the current time stands in.
                val lastModify =
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            System.currentTimeMillis()
                        } else {
                            it.getLong(it.getColumnIndex(CallLog.Calls.LAST_MODIFIED))
                        }
                // Millisecond timestamps are divided by 1000 so start_time is in seconds like the
                // other sources; e.g. a date of 1,700,000,000,500 ms becomes 1,700,000,000.
                contactItems.add(ContactItem(phone, date / 1000, lastModify / 1000, duration, 10L, type, 0L))
            }
        }
        return contactItems
    }

    /**
     * Unregisters the phone state listener with LISTEN_NONE so the telephony service stops calling
     * it after the fragment is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        mFlashPhoneStateListener?.run {
            mTelephonyManager?.listen(this, PhoneStateListener.LISTEN_NONE)
            mCallFinishListener = null
        }
    }

    // Returns the first matching level over calls made after the delivery was created:
    // 0 duration >= 6, 1 duration > 0, 2 diabolo_duration >= 10, 3 diabolo_duration > 0, else -1
    fun doHistorystate(localCallHistory: List<ContactItem>, serverCallHistory: List<ContactItem>, systemCallHistory: List<ContactItem>): Int {
        // Branch order matters: a list holding one answered 3-second call and one 12-second
        // diabolo_duration entry yields 1, not 2. Each test re-reads the host's delivery data and
        // throws if the activity is not a DeliveryActivity or its data is unset; an empty list
        // never matches, so three empty lists give -1.
        return when {
            localCallHistory.any { it.duration >= 6 && it.start_time > (_mActivity as? DeliveryActivity)?.mDeliveryData!!.created_at.toDouble() }
                    || serverCallHistory.any { it.duration >= 6 && it.start_time > (_mActivity as? DeliveryActivity)?.mDeliveryData!!.created_at.toDouble() }
                    || systemCallHistory.any { it.duration >= 6 && it.start_time > (_mActivity as? DeliveryActivity)?.mDeliveryData!!.created_at.toDouble() } -> 0
            localCallHistory.any { it.duration > 0 && it.start_time > (_mActivity as? DeliveryActivity)?.mDeliveryData!!.created_at.toDouble() }
                    || serverCallHistory.any { it.duration > 0 && it.start_time > (_mActivity as? DeliveryActivity)?.mDeliveryData!!.created_at.toDouble() }
                    || systemCallHistory.any { it.duration > 0 && it.start_time > (_mActivity as? DeliveryActivity)?.mDeliveryData!!.created_at.toDouble() } -> 1
            localCallHistory.any { it.diabolo_duration >= 10 && it.start_time > (_mActivity as? DeliveryActivity)?.mDeliveryData!!.created_at.toDouble() }
                    || serverCallHistory.any { it.diabolo_duration >= 10 && it.start_time > (_mActivity as? DeliveryActivity)?.mDeliveryData!!.created_at.toDouble() }
                    || systemCallHistory.any { it.diabolo_duration >= 10 && it.start_time > (_mActivity as? DeliveryActivity)?.mDeliveryData!!.created_at.toDouble() } -> 2
            localCallHistory.any { it.diabolo_duration > 0 && it.start_time > (_mActivity as? DeliveryActivity)?.mDeliveryData!!.created_at.toDouble() }
                    || serverCallHistory.any { it.diabolo_duration > 0 && it.start_time > (_mActivity as? DeliveryActivity)?.mDeliveryData!!.created_at.toDouble() }
                    || systemCallHistory.any { it.diabolo_duration > 0 && it.start_time > (_mActivity as? DeliveryActivity)?.mDeliveryData!!.created_at.toDouble() } -> 3
            else -> -1
        }
    }

    /**
     * Returns true if an answered call of at least 6 seconds after the delivery was created
     * exists, or ContactsListCounter reports three-day continuous contact. Local history is
     * checked first, and the server is only queried when local history does not settle it.
     */
    suspend fun getDeliveryPhoneContact(phone: String): Boolean {
        // The database query runs on Dispatchers.Default to keep it off the calling dispatcher.
        val localCallHistory = withContext(Dispatchers.Default) { getDeliveryPhoneContactLocalCallHistory(phone) }
        if (localCallHistory.any {
                    it.duration >= 6
                            && it.start_time > (_mActivity as? DeliveryActivity)?.mDeliveryData!!.created_at.toDouble()
                }) {
            return true
        }
        // The three-day rule has no created_at filter, so contact made before this delivery can
        // satisfy it.
        if (ContactsListCounter(localCallHistory).hasThreeDayContinuousContact()) {
            return true
        }
        // Network call; skipped whenever a local rule has already returned true.
        val serverCallHistory = getServerCallHistory(phone)
        if (serverCallHistory.any {
                    it.duration >= 6
                            && it.start_time > (_mActivity as? DeliveryActivity)?.mDeliveryData!!.created_at.toDouble()
                }) {
            return true
        }
        if (ContactsListCounter(serverCallHistory).hasThreeDayContinuousContact()) {
            return true
        }
        return false

    }

    /**
     * Unlike getDeliveryPhoneContact, this merges all three sources and returns the level from
     * doHistorystate rather than a yes or no.
     */
    suspend fun getDeliveryPhoneContactDetail(phone: String, originPhone: String): Int {
        val localCallHistory = withContext(Dispatchers.Default) { getDeliveryPhoneContactDetailLocalCallHistory(phone) }
        val serverCallHistory = getServerCallHistory(phone)
        // The system log is looked up by originPhone while the other sources use phone; this read
        // runs on the caller's dispatcher, not Dispatchers.Default.
        val callLogs = queryCallLogs(_mActivity, originPhone)
        val serverHistory = serverCallHistory
        // A system log entry whose start_time equals any local or server entry's start_time is
        // dropped, so the same call is not counted twice.
        val systemCallHistory = callLogs.filter {
            !localCallHistory.any { local ->
                it.start_time == local.start_time
            } && !serverHistory.any { server -> it.start_time == server.start_time }
        }
        // With all three lists empty doHistorystate would also return -1, so this only shortcuts
        // that case.
        if (localCallHistory.isNullOrEmpty() && serverCallHistory.isNullOrEmpty() && systemCallHistory.isEmpty()) {
            return -1
        }
        return doHistorystate(localCallHistory, serverCallHistory, systemCallHistory)
    }


    /**
     * Tells CallReporter which side placed the call, based on mCurrentFrom.
     */
    override fun getPositionCategory(): ContactPositionCategory {
        return if (this.mCurrentFrom == 1) {
            ContactPositionCategory.POSITION_KEEPER
        } else {
            ContactPositionCategory.POSITION_COURIER
        }
    }

    override fun getChannel(): Int {
        return 1
    }

    /**
     * Returns null when the server response or its data field is null, so callers must compare
     * with true.
     */
    open suspend fun getIsEmpty(phone: String): Boolean? = withContext(Dispatchers.Default) {
        requestIsEmpty(phone)
    }

    /**
     * Wrappers that move the imported history queries onto Dispatchers.Default; subclasses can
     * override them to change the server source.
     */
    open suspend fun getServerCallHistory(phone: String): List<ContactItem> = withContext(Dispatchers.Default) {
        this@BaseTagFragment.queryServerCallHistory(phone)
    }

    open suspend fun getTransferCallHistory(phone: String): List<ContactItem> = withContext(Dispatchers.Default) {
        this@BaseTagFragment.queryTransferCallHistory(phone)
    }

    /**
     * True if local history for phone or transfer history for phone2 has any call of 6 seconds or
     * more; there is no date filter here.
     */
    open suspend fun isCanTransfer(phone: String, phone2: String): Boolean {
        val localCallHistory = withContext(Dispatchers.Default) { IsCanTransferLocalCallHistory(phone)() }
        if (localCallHistory.any { it.duration >= 6 }) {
            return true
        }
        if (getTransferCallHistory(phone2).any { it.duration >= 6 }) {
            return true
        }
        return false
    }


    /**
     * Three results: true when the number counts as not existing, false when history exists but no
     * rule matched, and null when neither local nor server history has any entry.
     */
    open suspend fun phoneNotExist(phone: String, originPhone: String? = null): Boolean? {
        // The server check on originPhone runs first; when originPhone is null it is skipped
        // entirely.
        if (originPhone != null && getIsEmpty(originPhone) == true) {
            return true
        }
        val localCallHistory = withContext(Dispatchers.Default) { PhoneNotExistLocalCallHistory(phone)() }
        // Any local call with a positive duration, of any age, is enough.
        if (localCallHistory.isNotEmpty()) {
            if (localCallHistory.any { it.duration > 0 }) {
                return true
            }
        }
        val serverCallHistory = getServerCallHistory(phone)
        // Server entries count only from the start of today (seconds), with type 2 and a positive
        // duration.
        if (serverCallHistory.any {
                    it.start_time > DateTimeUtils.getTodayMilles() / 1000 && it.type == 2 && it.duration > 0
                }) {
            return true
        }
        // Reached only when no rule matched; empty history on both sides gives null rather than
        // false.
        if (localCallHistory.isEmpty() && serverCallHistory.isEmpty()) {
            return null
        }
        return false

    }

    /**
     * True if local or server history satisfies ContactsListCounter's hasThreeDaysContact; the
     * local check runs first and can skip the network call.
     */
    open suspend fun phoneNumberError(phone: String): Boolean {
        val localCallHistory = withContext(Dispatchers.Default) { PhoneNumberErrorLocalCallHistory(phone)() }
        if (ContactsListCounter(localCallHistory).hasThreeDaysContact()) {
            return true
        }
        val serverCallHistory = getServerCallHistory(phone)
        if (ContactsListCounter(serverCallHistory).hasThreeDaysContact()) {
            return true
        }
        return false
    }


    /**
     * Same shape as getDeliveryPhoneContact, but the 6-second call must start after the beginning
     * of today instead of after the delivery's creation.
     */
    open suspend fun addressErrorEnable(phone: String): Boolean {
        val localCallHistory = withContext(Dispatchers.Default) { addressErrorEnableLocalCallHistory(phone) }
        if (localCallHistory.any {
                    // Example: if today began at 1,700,000,000 s, a 7-second call at 1,699,999,990
                    // s does not count but one at 1,700,000,010 s does.
                    it.duration >= 6
                            && it.start_time > DateTimeUtils.getTodayMilles() / 1000
                }) {
            return true
        }
        if (ContactsListCounter(localCallHistory).hasThreeDayContinuousContact()) {
            return true
        }
        val serverCallHistory = getServerCallHistory(phone)
        if (serverCallHistory.any {
                    it.duration >= 6
                            && it.start_time > DateTimeUtils.getTodayMilles() / 1000
                }) {
            return true
        }
        if (ContactsListCounter(serverCallHistory).hasThreeDayContinuousContact()) {
            return true
        }
        return false
    }

    /**
     * Local history is already limited to today by its query, so only the server entries need the
     * explicit today filter.
     */
    open suspend fun changeTimeEnable(phone: String): Boolean {
        val localCallHistory = withContext(Dispatchers.Default) { changeTimeEnableLocalCallHistory(phone) }
        if (localCallHistory.any { it.duration >= 6 }) {
            return true
        }
        if (getServerCallHistory(phone).any {
                    it.duration >= 6
                            && it.start_time > DateTimeUtils.getTodayMilles() / 1000
                }) {
            return true
        }
        return false

    }

    /**
     * True when at least three calls with diabolo_duration of 10 or more exist and
     * ContactsListCounter reports getGrater10ItemSize of at least 2, checked on local history
     * first and then on today's server history.
     */
    open suspend fun isNotInHome(phone: String): Boolean {
        val localCallHistory = withContext(Dispatchers.Default) { IsNotInHomeLocalCallHistory(phone)() }
        // Local entries are not filtered by date here, so calls from earlier days also count.
        val localFiltered = localCallHistory.filter {
            it.diabolo_duration >= 10
        }
        if (localFiltered.size >= 3) {
            if (ContactsListCounter(localFiltered).getGrater10ItemSize() >= 2) {
                return true
            }
        }
        // A failed local check falls through to the server check rather than returning false.
        val serverFiltered = getServerCallHistory(phone).filter {
            it.start_time > DateTimeUtils.getTodayMilles() / 1000 && it.diabolo_duration >= 10
        }
        if (serverFiltered.size < 3) {
            return false
        }
        return ContactsListCounter(serverFiltered).getGrater10ItemSize() >= 2
    }

    /**
     * Uploads one call only when its number equals the filtered destination number; calls to other
     * numbers return false without any network request.
     */
    override suspend fun reportCall(item: ContactItem): Boolean {
        if (item.number != getFilterPhone(mDstPhone)) {
            return false
        }
        // A new Retrofit instance is built for every report, sharing the OkHttp client from
        // OKHttpWrapper and the base URL from fetchCallUrl.
        val service = Retrofit.Builder()
            .client(OKHttpWrapper.getClientInstance())
            .addConverterFactory(GsonConverterFactory.create())
            .baseUrl(fetchCallUrl())
            .build()
            .create(DeliverTaskService::class.java)
        service.reportCall(
            ReportCallBody(
                listOf(ReportCallItem(mDeliveryData.id, 2)),
                item.number,
                item.diabolo_duration,
                item.duration,
                item.start_time,
                getChannel(),
                item.type,
                item.hangup_type
            )
        ).awaitFlashResponse()
        // Returns true once awaitFlashResponse returns; the response body is not inspected.
        return true
    }

    var mType: Int = 1

    /**
     * CHANGE_TIME, VACATION_REJECT and NOT_IN_HOME are companion vars, so calling this changes the
     * mark ids seen by every instance of every subclass, not just this one.
     */
    fun setType(type: Int) {
        this.mType = type
        // TYPE_KEEPER restores the companion defaults (70, 72, 1), type 3 switches to 14, 13 and
        // 40, and any other type leaves the current values as they are.
        when (type) {
            TYPE_KEEPER -> {
                CHANGE_TIME = 70
                VACATION_REJECT = 72
                NOT_IN_HOME = 1
            }
            3 -> {
                CHANGE_TIME = 14
                VACATION_REJECT = 13
                NOT_IN_HOME = 40
            }
            else -> {
            }
        }
    }

    /**
     * Compares mark.id against the current companion ids, so setType must run before this for the
     * right branch to be taken.
     */
    fun dealWithReserveTag(mark: ConfigItem, isNotMark: Boolean = false) {
        // The three reserve branches each run a history check with a non-cancellable loading
        // dialog and then call judgeSubmit; other ids just become markInfo.
        when (mark.id) {
            CHANGE_TIME -> {
                // launchWhenCreated suspends the block until the lifecycle is at least CREATED, so
                // the dialog and checks run only while the fragment is alive.
                lifecycleScope.launchWhenCreated {
                    val loading = LoadingDialog(_mActivity)
                    loading.setCancelable(false)
                    loading.show()
                    // finally dismisses the loading dialog even if the check throws; getCurrentPno
                    // returning null is checked as an empty number.
                    val isWork = try {
                        changeTimeEnable(getCurrentPno() ?: "")
                    } finally {
                        loading.dismiss()
                    }
                    if (isWork) toChangeFragment(mark, isNotMark)
                    else {
                        hintDailePhone(mark, getString(R.string.custmerChangeTimeTagHint))
                    }
                    judgeSubmit()
                }

            }
            VACATION_REJECT -> {
                lifecycleScope.launchWhenCreated {
                    val loading = LoadingDialog(_mActivity)
                    loading.setCancelable(false)
                    loading.show()
                    val isWork = try {
                        changeTimeEnable(getCurrentPno() ?: "")
                    } finally {
                        loading.dismiss()
                    }
                    if (isWork) {
                        markInfo = mark
                    } else {
                        hintDailePhone(mark, getString(R.string.customerNotInHome))
                    }
                    judgeSubmit()
                }
            }
            // Succeeds only when isNotInHome finds enough long-ringing calls; otherwise the hint
            // dialog is shown and markInfo stays unchanged.
            NOT_IN_HOME -> {
                lifecycleScope.launchWhenCreated {
                    val loading = LoadingDialog(_mActivity)
                    loading.setCancelable(false)
                    loading.show()
                    val isThree = try {
                        isNotInHome(getCurrentPno() ?: "")
                    } finally {
                        loading.dismiss()
                    }
                    if (isThree) {
                        markInfo = mark
                    } else {
                        hintDailePhone(mark, getString(R.string.customerNotInHome))
                    }
                    judgeSubmit()
                }
            }
            else -> {
                // Marks without a reserve rule are accepted at once, and judgeSubmit is not called
                // on this path.
                markInfo = mark
            }
        }
    }


    /**
     * The OK button dismisses the dialog and runs callback; Cancel only dismisses it, and the
     * dialog cannot be cancelled by back press or an outside tap.
     */
    open fun emptySecondDialog(mark: ConfigItem, callback: () -> Unit) {
        // The button lambdas read dialog when they are clicked, after show() has assigned it, so
        // the reference is non-null by then.
        var dialog: DialogInterface? = null
        dialog = _mActivity.alert {
            isCancelable = false
            message = mark.text ?: ""
            positiveButton(android.R.string.ok) {
                dialog?.dismiss()
                callback()
            }
            negativeButton(android.R.string.cancel) {
                dialog?.dismiss()
            }
        }.show()
    }

    /**
     * A null dia_text falls back to an empty string; punishmentHint is passed through unchanged.
     */
    fun hintDailePhone(mark: ConfigItem, messageHint: String, punishmentHint: String? = null, dia_text: String? = getString(R.string.dialPhone)) {
        // ObjectRef lets the builder's click handlers reach the dialog that show() returns, which
        // is stored only after the builder has run.
        val dialog = Ref.ObjectRef<DialogInterface?>()
        dialog.element = _mActivity.alert(HintDialogBuilder(this, mark, messageHint, dia_text ?: "", punishmentHint, dialog)).show()

    }



    //转单
    fun checkTransferCondition(mobile: String, pickupId: String, storeId: String? = null, colleagueId: Int? = null) {
        // Shows a loading dialog, checks isCanTransfer with the mobile and pickupId, and either
        // hands off to transferOrder or shows a hint dialog whose buttons do nothing.
        lifecycleScope.launchWhenCreated {
            val dialog = LoadingDialog(_mActivity)
            dialog.setCancelable(false)
            dialog.show()
            // pickupId is used as the number for the transfer history query, while mobile is used
            // for local history.
            val canTransfer = isCanTransfer(mobile, pickupId)
            dialog.dismiss()
            if (canTransfer) {
                transferOrder(storeId, colleagueId)
            } else {
                HintDialog(_mActivity).apply {
                    setListener(EmptyDialogClickCallback())
                    hintCancelView()
                    setMessage(getString(R.string.transfer_failed_please_contact))
                    show()
                }
            }
        }

    }

    /**
     * Does nothing unless a subclass overrides it; called only when isCanTransfer returned true.
     */
    open fun transferOrder(id: String?, colleagueId: Int?) {
    }

    /**
     * The accepted mark, set by dealWithReserveTag; it stays null until a mark passes its check.
     */
    var markInfo: ConfigItem? = null
    val listMaker: ArrayList<ConfigItem> = arrayListOf()
    val listDifficultMark: ArrayList<ConfigItem> = arrayListOf()

    /**
     * The mark ids are mutable and shared by all instances; only TYPE_KEEPER and TYPE_COURIER are
     * constants.
     */
    companion object {
        const val TYPE_KEEPER = 1
        const val TYPE_COURIER = 0
        var CHANGE_TIME: Long = 70
        var VACATION_REJECT: Long = 72
        var NOT_IN_HOME: Long = 1
        var DISTRIBUTE_ERROR: Long = 79
        var CUSTOMER_CANCEL: Long = 80
        var CONNECT_FAILED: Long = 83
        var PARCEL_ILLEGAL = listOf<Long>(84, 86, 87, 99, 100)
        var ADDRESS_ERROR: Long = 98
    }

    /**
     * Never returns false: true when either rule matches, otherwise null.
     */
    suspend fun connectFailedInner(phoneHistoryCallLogs: List<ContactItem>): Boolean? {
        // Calls with no talk time whose hangup_type is not 1; three or more are needed before
        // ContactsListCounter is consulted.
        val connectFailed = phoneHistoryCallLogs.filter {
            it.hangup_type != 1 && it.duration == 0L
        }
        if (connectFailed.size >= 3) {
            if (ContactsListCounter(connectFailed).getGrater10ItemSize() >= 2) {
                return true
            }
        }
        val notAnswered = phoneHistoryCallLogs.filter {
            it.diabolo_duration >= 10 && it.duration == 0L
        }
        // Second rule: calls that rang for at least 10 seconds but were never answered, again
        // needing at least three entries.
        if (notAnswered.size < 3) {
            return null
        }
        if (ContactsListCounter(notAnswered).getGrater10ItemSize() >= 2) {
            return true
        }
        return null
    }



    /**
     * Empty listener for HintDialog, so both buttons only close the dialog.
     */
    class EmptyDialogClickCallback : HintDialog.ButtonClickListener {
        override fun leftClick() {
        }

        override fun rightClick() {
        }
    }

    /**
     * Builds the content of an alert: the title from the mark, a punishment hint hidden for mark
     * 74, and continue, dial and close controls. alertDialog must be assigned after show() for the
     * continue and dial buttons to dismiss anything.
     */
    class EmptySecondDialog(private val fragment: BaseTagFragment,
                            private val mark: ConfigItem,
                            private val alertDialog: Ref.ObjectRef<DialogInterface?>,
                            private val callback: () -> Unit) : (AlertBuilder<DialogInterface>) -> Unit {
        /**
         * Runs while AlertBuilder is being configured, before the dialog exists.
         */
        override fun invoke(builder: AlertBuilder<DialogInterface>) {
            // Cancelling the dialog clears the tag selection, as the continue button does.
            builder.onCancelled {
                fragment.clearChoose()
            }

            val dialHintView = LayoutInflater.from(fragment.context).inflate(
                    LayoutRes.empty_dial_view, null)

            dialHintView.findViewById<TextView>(ViewIds.titleFlag).apply {
                text = mark.text
            }

            dialHintView.findViewById<TextView>(ViewIds.punishmentHint).apply {
                // Mark 74 hides the punishment hint and relabels the continue button; all other
                // marks keep both as laid out.
                visibility = if (mark.id == 74L) View.GONE else View.VISIBLE
            }

            if (mark.id == 74L) {
                dialHintView.findViewById<TextView>(ViewIds.punishmentHint).apply {
                    visibility = View.GONE
                }
                dialHintView.findViewById<TextView>(ViewIds.continueOperate).apply {
                    text = fragment.getString(StringRes.continueOperate)
                }

            }

            // Continue dismisses and then clears and submits; dial runs the callback first and
            // then dismisses.
            dialHintView.findViewById<TextView>(ViewIds.continueOperate).setOnClickListener(ConfirmClickListener(this))
            dialHintView.findViewById<TextView>(ViewIds.dialPhone).setOnClickListener(CallbackClickListener(this))

            // Close simulates a tap on continue, so closing also clears the selection and calls
            // judgeSubmit.
            dialHintView.findViewById<ImageView>(ViewIds.closeDialog).setOnClickListener(CloseDialogClickListener(dialHintView))
            builder.customView = dialHintView
        }


        /**
         * Reads the dialog from the shared ObjectRef at click time; if it is still null, only
         * clearChoose and judgeSubmit run.
         */
        class ConfirmClickListener(private val dialog: EmptySecondDialog) : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.alertDialog.element?.dismiss()
                dialog.fragment.clearChoose()
                dialog.fragment.judgeSubmit()
            }
        }

        /**
         * The callback runs before the dismiss, so anything it starts is underway before the
         * dialog closes.
         */
        class CallbackClickListener(private val dialog: EmptySecondDialog) : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.callback.invoke()
                dialog.alertDialog.element?.dismiss()
            }
        }

        /**
         * Holds the inflated view so it can find and click the continue button of the same dialog.
         */
        class CloseDialogClickListener(private val dialHintView: View) : View.OnClickListener {
            override fun onClick(v: View?) {
                dialHintView.findViewById<TextView>(ViewIds.continueOperate).performClick()
            }
        }
    }


    // Orders contacts by start_time, newest first
    class StartTimeComparator<T> : java.util.Comparator<T> {
        /**
         * Both arguments are cast to ContactItem, so using it with any other type throws
         * ClassCastException. Swapping the arguments gives newest first, e.g. start times 200 and
         * 100 compare as compareValues(100, 200) < 0, so 200 comes first.
         */
        override fun compare(src: T, dest: T): Int = compareValues((dest as ContactItem).start_time, (src as ContactItem).start_time)
    }


    /**
     * Unlike the today-limited query below, this returns the stored history for the number without
     * a date bound.
     */
    private  fun addressErrorEnableLocalCallHistory(pno: String) =
        DeliveryHelper.deliveryService.queryItemsByPno(pno)

    /**
     * Passes today's start converted from milliseconds to seconds, matching the unit of
     * start_time.
     */
    private  fun changeTimeEnableLocalCallHistory(pno: String) =
        //时间戳
        DeliveryHelper.deliveryService.queryItems(DateTimeUtils.getTodayMilles() / 1000, pno)

    private fun getDeliveryPhoneContactLocalCallHistory(pno: String) =
        DeliveryHelper.deliveryService.queryItemsByPno(pno)

    private fun getDeliveryPhoneContactDetailLocalCallHistory(pno: String) =
        DeliveryHelper.deliveryService.queryItemsByPno(pno)

    /**
     * Builds a Retrofit client like reportCall does and awaits the getIsEmpty call for the number.
     */
    private suspend fun requestIsEmpty(phone:String):Boolean? {
        val data = Retrofit.Builder().client(OKHttpWrapper.getClientInstance())
            .addConverterFactory(GsonConverterFactory.create())
            .baseUrl(fetchCallUrl()).build()
            .create(DeliverTaskService::class.java)
            .getIsEmpty(phone).awaitFlashResponse()
       // The null-safe access yields null when no response data came back, which getIsEmpty hands
       // to phoneNotExist.
       return data?.data
    }
}
