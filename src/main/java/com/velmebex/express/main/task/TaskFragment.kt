/*
 * Shows the courier's delivery, priority-delivery and pickup tasks, split into unfinished and
 * completed, and opens the matching detail screen when a row is tapped. getNetData fetches the
 * task list, carries each delivery's saved deliveryReorderIndex over from the copy kept in
 * PrefsUtils, stores the result both there and in mConfig.mAppData, then redraws and asks for
 * missed calls. loadTaskList makes no network request: it rebuilds one tab's rows from
 * mConfig.mAppData, updates the tab counts and priority badge, and then looks up each row's last
 * qualifying call in the local contacts database before handing the rows to the adapter. Returning
 * from a pickup or delivery detail screen, switching tab or filter, showing the fragment again and
 * resuming after a call started here all redraw from the cache first and then refetch.
 */
package com.velmebex.express.main.task

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.content.Context
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.view.View
import android.widget.CheckBox
import android.widget.RadioGroup
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import timber.log.Timber
import com.velmebex.analytics2.Analytics
import com.velmebex.app.env.isTrainingApp
import com.velmebex.call.listener.CallStateListener
import com.velmebex.core.app.ExpressApplication
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.call.CallReporter
import com.velmebex.express.call.ContactTicketCategory
import com.velmebex.express.configuration.ConfigurationReader
import com.velmebex.express.configuration.data.ContactItem
import com.velmebex.express.core.AppConfigImp
import com.velmebex.express.core.getFlashAppDatabase
import com.velmebex.express.courier.R
import com.velmebex.express.data.TaskListData
import com.velmebex.express.delivery.BackDeliveryFragment
import com.velmebex.express.delivery.DeliveryActivity
import com.velmebex.express.delivery.DeliveryFragment
import com.velmebex.express.delivery.TransportResponseDeliveryFragment
import com.velmebex.express.main.CourierShellActivity
import com.velmebex.express.main.adapter.TaskListAdapter
import com.velmebex.express.news.NewsService
import com.velmebex.express.news.data.PhoneData
import com.velmebex.express.pickup.PickupActivity
import com.velmebex.express.pickup.type1.ConvertTaskDetailsFragment
import com.velmebex.express.pickup.type1.PickDetailFragment
import com.velmebex.express.pickup.type2.KAPickDetailFragment
import com.velmebex.express.pickup.type2.KAPickTaskDetailsFragment
import com.velmebex.express.pickup.type3.QuickPickDetailFragment
import com.velmebex.express.pickup.type3.QuickPickTaskDetailsFragment
import com.velmebex.express.pickup.type4.PickupTaskDetailFragment
import com.velmebex.express.pickup.type4.TypeFourPickDetailFragment
import com.velmebex.express.pickup.type5.TypeFiveTaskDetailsFragment
import com.velmebex.express.pickup.type5.TypeFivePickupDetailFragment
import com.velmebex.express.pickup.type6.T6PickDetailFragment
import com.velmebex.express.pickup.type6.T6TaskDetailFragment
import com.velmebex.express.task.TaskService
import com.velmebex.express.task.data.TaskListResponseData
import com.velmebex.express.task.data.TicketPickupStateCategory
import com.velmebex.express.util.DateTimeUtils
import com.velmebex.express.util.ParcelTextFormatter
import com.velmebex.express.util.getCallString
import com.velmebex.express.util.startCall
import com.velmebex.express.view.CallDialog
import com.velmebex.core.util.prefs.PrefsUtils
import kotlinx.android.synthetic.main.fragment_task.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import org.jetbrains.anko.internals.AnkoInternals
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.CopyOnWriteArrayList

class TaskFragment : LoggingFragment(), CallReporter, CallDialog.MissedCallListener {

    /**
     * Created in the row dial action and registered on mTelephonyManager; unRegistCallListener
     * removes whichever listener was stored last.
     */
    var mFlashPhoneStateListener: CallStateListener? = null
    /**
     * Set in onViewPrepared; while it is null, dialing registers no call-state listener.
     */
    var mTelephonyManager: TelephonyManager? = null
    /**
     * Id passed in by the last dial action, returned to the call reporting side through
     * getCurrentPno.
     */
    private var current_pno: String? = null
    /**
     * Kept so that new missed-call data goes into a dialog already on screen instead of opening a
     * second one.
     */
    private var mCallDialog: CallDialog? = null

    /**
     * Set when a call starts from a row and cleared at the start of getNetData, so onResume
     * refetches once per call.
     */
    var mCallCustomer = false

    override fun getChannel(): Int {
        return 1
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_task
    }

    /**
     * Coming back into view redraws from the cached data straight away, then shows the spinner
     * while getNetData runs; getNetData clears the spinner when the request ends.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            loadTaskList(completedIndex.isChecked, getCurrentTab())
            refresh_task.isRefreshing = true
            getNetData()
        }
    }

    override fun onResume() {
        super.onResume()
        // 拨打客户电话返回后刷新
        if (mCallCustomer) {
            // The filter box and the checked tab decide what is redrawn, so the courier returns to
            // the same view.
            loadTaskList(completedIndex.isChecked, getCurrentTab())
            refresh_task.isRefreshing = true
            getNetData()
        }
    }

    /**
     * Rebuilt from scratch by each loadTaskList; the adapter receives a copy of this list, not the
     * list itself.
     */
    private val taskList: ArrayList<TaskListData> = ArrayList()

    /**
     * Cast once when the fragment is constructed; mAppData on it holds the last successful task
     * list response and is the source for every tab and count.
     */
    val mConfig: AppConfigImp =
            ExpressApplication.instance().mConfig as AppConfigImp

    /**
     * The TAB values are what getCurrentTab returns and loadTaskList switches on; the two request
     * codes are matched in onActivityResult.
     */
    companion object {
        const val TASK_ID_KEY = "task_id"
        const val REQUEST_DELIVERY_DETAIL = 11
        const val REQUEST_PICKUP_DETAIL = 12
        const val TAB_NONE = 0
        const val STATE_ACCOMPLISHED = 1
        const val TAB_DELIVERY = 2
        const val TAB_PICKUP = 1
        const val TAB_PRIORITY_DELIVERY = 3
    }

    private val adapter: TaskListAdapter = TaskListAdapter()

    /**
     * Call-time lookup started by the latest loadTaskList; cancelled before a new one starts so a
     * slower, older pass cannot overwrite a newer list.
     */
    private var callTimeJob: Job? = null

    /**
     * Must run before the first loadTaskList, which hands data to this adapter; the decoration
     * puts a top gap of the view_margin_padding_5 dimension above each row.
     */
    private fun setupRecyclerView() {
        taskListView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        taskListView.adapter = adapter
        taskListView.addItemDecoration(
            object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(
                    outRect: Rect,
                    view: View,
                    parent: RecyclerView,
                    state: RecyclerView.State
                ) {
                    super.getItemOffsets(outRect, view, parent, state)
                    outRect.top =
                        resources.getDimension(com.velmebex.express.update.R.dimen.view_margin_padding_5).toInt()
                }
            }
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the pickup and delivery detail screens trigger a refresh; the path-plan screen's
        // request code 13 leaves the list as it is.
        if (requestCode == REQUEST_PICKUP_DETAIL || requestCode == REQUEST_DELIVERY_DETAIL) {
            val checkBox: CheckBox =
                completedIndex ?: return
            loadTaskList(checkBox.isChecked, getCurrentTab())
            getNetData()
        }
    }

    /**
     * 实现通话接口 type
     */
    override fun getTicketType(): ContactTicketCategory {
        // The same ticket category is reported for delivery rows and pickup rows.
        return ContactTicketCategory.TICKET_PICKUP
    }

    override fun getCurrentPno(): String? {
        return current_pno
    }

    /**
     * Returns false without sending anything.
     */
    override suspend fun reportCall(item: ContactItem): Boolean {
        return false
    }

    private fun getNetData() {
        // Cleared before the request so the next onResume does not fetch again for the same call.
        mCallCustomer = false
        lifecycleScope.launchWhenCreated {
            // A Retrofit instance is built for each request; awaitFlashResponse can yield null,
            // which the takeIf below treats like a failure.
            val response = Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build()
                    .create(TaskService::class.java).getTaskList(2)
                    .awaitFlashResponse()
            //接口结束后刷新布局加载状态
            refresh_task?.isRefreshing = false
            //请求接口成功
            val data = response?.takeIf { it.code == 1 }?.data
            // On failure, mAppData and the saved copy stay as they were and nothing is redrawn.
            if (data != null) {
                ConfigurationReader.isDirty = false
                // lastServiceTime comes from the first delivery's current_at, otherwise from the
                // first pickup's; with both lists empty it keeps its old value.
                if (data.delivery != null && data.delivery.size != 0) {
                    val config = ExpressApplication.instance().mConfig as? AppConfigImp
                    config?.lastServiceTime = data.delivery[0].current_at
                } else if (data.pickup != null && data.pickup.size != 0) {
                    val config = ExpressApplication.instance().mConfig as? AppConfigImp
                    config?.lastServiceTime = data.pickup[0].current_at
                }
                //恢复本地保存的派件排序
                val taskListJson = PrefsUtils.getAnyObject(
                    (ExpressApplication.instance().mConfig as? AppConfigImp)?.getTaskListKey(),
                    TaskListResponseData::class.java
                )
                // Each delivery takes the index of the saved item with the same id, or 0 when none
                // matches; for example saved A=3 and B=1 plus a new C give C=0, so the delivery
                // tab lists C, B, A.
                data.delivery.forEach { item ->
                    item.deliveryReorderIndex =
                        taskListJson?.delivery?.firstOrNull { it.id == item.id }?.deliveryReorderIndex
                                ?: 0
                }
                val config = ExpressApplication.instance().mConfig as? AppConfigImp
                // The merged response is saved under the same key, so the next fetch restores the
                // indexes from it.
                PrefsUtils.saveAnyObject(
                    config?.getTaskListKey(),
                    data
                )

                // Replaces the data every tab reads; later loadTaskList calls see only this
                // response.
                mConfig.mAppData = data

                // The view may be gone by the time the response arrives.
                if (completedIndex != null) {
                    loadTaskList(completedIndex.isChecked, getCurrentTab())
                }
                // Missed calls are only asked for after a successful task list fetch.
                getMissCallList()
            }
        }
    }

    /**
     * Asks for the courier's missed calls. When any of the three lists has a call, CallDialog
     * shows them; a dialog already on screen only takes the new data.
     */
    private fun getMissCallList() {
        lifecycleScope.launchWhenCreated {
            val data = Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build()
                    .create(NewsService::class.java).getMissCallList()
                    .awaitFlashResponse()?.takeIf { it.code == 1 }?.data ?: return@launchWhenCreated
            // Nothing is shown when all three phone lists are empty.
            if (data.receiver_phones.isEmpty() && data.delivery_phones.isEmpty() && data.no_phones.isEmpty()) return@launchWhenCreated
            // A dialog that is not showing, or none at all, is replaced by a new one that reports
            // back to this fragment.
            if (mCallDialog?.isShowing != true) mCallDialog = CallDialog(_mActivity, this@TaskFragment)
            mCallDialog?.setData(data)
        }
    }

    override fun dailePhone(phoneData: PhoneData) {
        // Goes through the adapter's click listener so a call from the dialog follows the same
        // path as one from a row, with the ticket id as the stored pno.
        adapter.clickListener?.dailePhone(phoneData.mobile, phoneData.ticket_id.toString())
    }

    override fun unRegistCallListener() {
        // Does nothing when no listener was ever created.
        mFlashPhoneStateListener?.let { mTelephonyManager?.listen(it, PhoneStateListener.LISTEN_NONE) }
    }

    /**
     * 获取当前tab
     */
    private fun getCurrentTab(): Int {
        val radioGroup =
            deliveryPickupChange
        val radioId = radioGroup.checkedRadioButtonId
        return when (radioId) {
            deliveryView.id -> TAB_DELIVERY
            pri_delivery_view.id -> TAB_PRIORITY_DELIVERY
            pickupView.id -> TAB_PICKUP
            else -> TAB_DELIVERY
        }
    }

    /**
     * 按是否完成和当前tab加载本地列表，并刷新各tab数量
     */
    private fun loadTaskList(isCompleted: Boolean, tab: Int) {
        // Cleared first so rows from the previously shown tab do not remain.
        taskList.clear()

        // The filter labels use the server's unfinished and finished totals, or 0 before any data
        // has arrived.
        unCompleteIndex.text =
            "${resources.getString(R.string.arrears)}(${if (mConfig.mAppData == null) 0 else mConfig.mAppData?.unfinished})"
        completedIndex.text =
            "${resources.getString(R.string.completed)}(${if (mConfig.mAppData != null) mConfig.mAppData?.finished else 0})"

        // Each branch fills in the counts it can; all three feed the tab labels and badge below.
        var deliveryCount = 0
        var priorityCount = 0
        var pickupCount = 0
        when (tab) {
            // Only pickup rows are shown here; deliveries are filtered just to count them for the
            // other labels.
            TAB_PICKUP -> {
                //筛选本地数据
                mConfig.mAppData?.delivery?.filter { item ->
                    item.state == if (isCompleted) 1 else 0
                }?.sortedWith(DeliveryReorderComparator())?.let { deliveryList ->
                    deliveryCount = deliveryList.size
                    // A delivery counts as priority when either speed_enabled or
                    // priority_delivery_enabled is set.
                    priorityCount = deliveryList.filter { it.speed_enabled || it.priority_delivery_enabled }.size
                }
                //筛选本地数据
                mConfig.mAppData?.pickup?.filter { item ->
                    item.state == (if (isCompleted) 1 else 0) + 1 || (isCompleted && item.state == 4)
                }?.map { item ->

                    val pickupAddress =
                        ParcelTextFormatter.getStandAddress(
                            item.src_province_name,
                            item.src_city_name,
                            item.src_district_name,
                            item.src_detail_address
                        )
                    // taskType 1 marks a pickup row; orderId holds the ticket id as text, which
                    // pickupClick matches against, and parcel_number falls back to the estimate
                    // when it is not above 0.
                    TaskListData(
                        taskType = 1,
                        orderId = item.id.toString(),
                        address = pickupAddress,
                        userName = item.client_name ?: "",
                        isAbNormal = item.abnormal,
                        completeFlag = if (isCompleted) 1 else 0,
                        completeTime = item.finished_at.toLong(),
                        distance = item.distance_meter,
                        custom_remark = item.remark ?: "",
                        makerId = item.marker_category,
                        markText = item.marker_category_text,
                        changeTime = item.desired_pickup_at.toLong(),
                        customer_type_category = item.customer_type_category,
                        customer_type_category_text = item.customer_type_category_text,
                        isCOD = false,
                        isReturn = false,
                        settlement_category = item.settlement_category,
                        settlement_category_text = item.settlement_category_text,
                        channel_category = item.channel_category,
                        channel_category_text = item.channel_category_text,
                        pickup_category = item.pickup_category,
                        rejectReason = null,
                        start_enabled = item.start_enabled,
                        speed_enabled = item.speed_enabled,
                        countdown_enabled = item.countdown_enabled,
                        communication_timeout_at = item.communicationTimeoutAt,
                        timeout_at = item.timeoutAt,
                        current_at = item.current_at,
                        parcel_number = if (item.parcel_number > 0) item.parcel_number else item.estimate_parcel_number,
                        ticketId = item.id,
                        lazada_enabled = item.lazada_enabled,
                        pre_call_alert_icon = item.pre_call_alert_icon,
                        pre_call_window_prompt = item.pre_call_window_prompt,
                        src_phone = item.src_phone
                    )
                }?.let { taskListDataList ->
                    pickupCount = taskListDataList.size
                    taskList.addAll(taskListDataList)
                }
            }

            // Shows deliveries for the chosen filter, ordered by deliveryReorderIndex; for items
            // whose index is null, the position in the filtered list stands in for it.
            TAB_DELIVERY -> {
                //筛选本地数据
                mConfig.mAppData?.delivery?.filter { item ->
                    item.state == if (isCompleted) 1 else 0
                }?.mapIndexed { index, item ->

                    val deliveryAddress =
                        ParcelTextFormatter.getStandAddress(
                            item.dst_province_name,
                            item.dst_city_name,
                            item.dst_district_name,
                            item.dst_detail_address
                        )

                    // taskType 0 marks a delivery row; orderId prefers recent_pno over pno, and
                    // both deliveryClick and the call-time lookup use it.
                    TaskListData(
                        taskType = 0,
                        orderId = item.recent_pno ?: item.pno,
                        address = deliveryAddress,
                        userName = item.dst_name,
                        isAbNormal = item.abnormal,
                        completeFlag = if (isCompleted) 1 else 0,
                        completeTime = item.finished_at.toLong(),
                        distance = 0,
                        custom_remark = "",
                        makerId = item.marker_category,
                        markText = item.marker_category_text,
                        changeTime = item.desired_at,
                        customer_type_category = item.customer_type_category,
                        customer_type_category_text = item.customer_type_category_text,
                        isCOD = item.cod_enabled,
                        isReturn = item.returned,
                        settlement_category = item.settlement_category,
                        settlement_category_text = item.settlement_category_text ?: "",
                        channel_category = null,
                        channel_category_text = null,
                        pickup_category = 0,
                        rejectReason = item.rejection_category_text,
                        start_enabled = false,
                        delivery_category = item.delivery_category,
                        speed_enabled = item.speed_enabled,
                        priority_delivery_enabled = item.priority_delivery_enabled,
                        countdown_enabled = item.countdown_enabled,
                        communication_timeout_at = item.getCommunicationTimeoutAt(),
                        timeout_at = item.getDeliveryTimeoutAt(),
                        current_at = item.current_at,
                        ticketId = item.id,
                        deliveryReorderIndex = item.deliveryReorderIndex ?: index,
                        display_express_fee = item.display_express_fee,
                        pre_call_window_prompt = item.pre_call_switch,
                        dst_phone = item.dst_phone
                    )
                }?.sortedWith(TaskListIndexComparator())?.let { sortedList ->
                    deliveryCount = sortedList.size
                    // sortedWith is a stable sort, so items with equal indexes, such as several
                    // new ones at 0, keep the server's order.
                    taskList.addAll(sortedList)
                    priorityCount = sortedList.filter { it.speed_enabled || it.priority_delivery_enabled }.size
                }

                // Pickup count uses the ACCOMPLISH or TO_BE_COMPLETED state value, depending on
                // the completed filter; CLOSED also counts as completed, as in the pickup tab.
                pickupCount = mConfig.mAppData?.pickup?.filter { item ->
                    item.state == (if (isCompleted) TicketPickupStateCategory.ACCOMPLISH.i else TicketPickupStateCategory.TO_BE_COMPLETED.i) ||
                            (isCompleted && item.state == TicketPickupStateCategory.CLOSED.i)
                }?.size ?: 0
            }

            // Priority rows are always unfinished deliveries, whatever the filter, and they keep
            // deliveryReorderIndex as is, so null indexes sort first.
            TAB_PRIORITY_DELIVERY -> {
                //获取派件数据，加急件只显示未完成的
                mConfig.mAppData?.delivery?.filter { item ->
                    item.state == 0 && (item.speed_enabled || item.priority_delivery_enabled)
                }?.map { item ->

                    val deliveryAddress =
                        ParcelTextFormatter.getStandAddress(
                            item.dst_province_name,
                            item.dst_city_name,
                            item.dst_district_name,
                            item.dst_detail_address
                        )

                    TaskListData(
                        taskType = 0,
                        orderId = item.recent_pno ?: item.pno,
                        address = deliveryAddress,
                        userName = item.dst_name,
                        isAbNormal = item.abnormal,
                        completeFlag = if (isCompleted) 1 else 0,
                        completeTime = item.finished_at.toLong(),
                        distance = 0,
                        custom_remark = "",
                        makerId = item.marker_category,
                        markText = item.marker_category_text,
                        changeTime = item.desired_at,
                        customer_type_category = item.customer_type_category,
                        customer_type_category_text = item.customer_type_category_text,
                        isCOD = item.cod_enabled,
                        isReturn = item.returned,
                        settlement_category = item.settlement_category,
                        settlement_category_text = item.settlement_category_text ?: "",
                        channel_category = null,
                        channel_category_text = null,
                        pickup_category = 0,
                        rejectReason = item.rejection_category_text,
                        start_enabled = false,
                        delivery_category = item.delivery_category,
                        speed_enabled = item.speed_enabled,
                        priority_delivery_enabled = item.priority_delivery_enabled,
                        countdown_enabled = item.countdown_enabled,
                        communication_timeout_at = item.getCommunicationTimeoutAt(),
                        timeout_at = item.getDeliveryTimeoutAt(),
                        current_at = item.current_at,
                        ticketId = item.id,
                        deliveryReorderIndex = item.deliveryReorderIndex,
                        display_express_fee = item.display_express_fee,
                        pre_call_window_prompt = item.pre_call_switch,
                        dst_phone = item.dst_phone
                    )
                }?.sortedWith(TaskListReorderComparator())?.let { sortedList ->
                    priorityCount = sortedList.size
                    taskList.addAll(sortedList)
                }

                // Counted with the filter, unlike the rows shown above, so the delivery label
                // matches the other tabs.
                deliveryCount = mConfig.mAppData?.delivery?.filter { item ->
                    item.state == if (isCompleted) 1 else 0
                }?.size ?: 0

                // Pickup count: state 1 when unfinished, 2 or 4 when completed, as in the pickup
                // tab.
                pickupCount = mConfig.mAppData?.pickup?.filter { item ->
                    item.state == (if (isCompleted) 1 else 0) + 1 || (isCompleted && item.state == 4)
                }?.size ?: 0
            }
        }
        // The pickup label is written here, while the delivery and priority counts also feed the
        // badge below.
        deliveryView.text =
            "${resources.getString(R.string.delivery)} ($deliveryCount)"
        pickupView.text =
            "${resources.getString(R.string.pick_up)} ($pickupCount)"

        //刷新加急件数量，只在未完成tab显示
        _pri_number.visibility = if (priorityCount != 0 && !isCompleted) View.VISIBLE else View.GONE
        // A count above 9, such as 10, gets the wider red_dot_new drawable for two digits; 1 to 9
        // gets red_dot_circle.
        _pri_number.background =
                if (priorityCount > 9) resources.getDrawable(R.drawable.red_dot_new) else resources.getDrawable(
                    R.drawable.red_dot_circle
                )
        _pri_number.text = "$priorityCount"

        // Cancels the lookup from an earlier call so only the latest list reaches the adapter.
        callTimeJob?.cancel()
        callTimeJob = lifecycleScope.launchWhenCreated {
            // The list is copied so a later loadTaskList can clear taskList meanwhile, but the row
            // objects are shared, so latestCallTime is set on both.
            val withCallTimeTaskList = CopyOnWriteArrayList(taskList)
            //后台刷新
            withContext(this.coroutineContext + Dispatchers.Default) {
                withCallTimeTaskList.forEach { item ->
                    val contactItem = if (item.taskType == 0) {
                        // Delivery calls are looked up by orderId; start_time is compared in
                        // seconds, as the day start is divided by 1000.
                        var callList: List<ContactItem> = getFlashAppDatabase().flashContactsDao().queryItemsByPno(item.orderId)
                        // For a completed row only calls that began before its finish time are
                        // considered.
                        if (item.completeFlag == 1) {
                            callList = callList.filter {
                                it.start_time < item.completeTime
                            }
                        }
                        // The first call from the DAO that started after the start of today, or
                        // null.
                        callList.firstOrNull { it.start_time > DateTimeUtils.getTodayMilles() / 1000 }
                    } else {
                        //揽件根据的是单票id
                        var callList: List<ContactItem> = getFlashAppDatabase().flashContactsDao().queryItemsByTicketId(
                            DateTimeUtils.getTodayMilles() / 1000,
                            item.ticketId
                        )
                        if (item.completeFlag == 1) {
                            callList = callList.filter {
                                it.start_time < item.completeTime
                            }
                        }
                        // Takes the first remaining call in the order the DAO returns them.
                        callList.firstOrNull()
                    }
                    // 只记录有效通话的开始时间
                    if (contactItem != null) {
                        // A call counts when duration is at least 6, or duration is 0 and
                        // diabolo_duration is at least 10; for example duration 5 sets null,
                        // duration 0 with 12 sets start_time. When no call was found the field is
                        // left unchanged.
                        item.latestCallTime = contactItem.takeIf {
                            it.duration >= 6 || (it.duration == 0L && it.diabolo_duration >= 10)
                        }?.start_time
                    }
                }
            }

            // The adapter receives the snapshot, now with call times filled in.
            adapter.setDataChange(withCallTimeTaskList)
        }
    }


    /**
     * The delivery button takes weight 1 next to the priority button and weight 2 when that button
     * is hidden.
     */
    private fun updatePriorityViews(showPriority: Boolean) {
        if (showPriority) {
            pri_delivery_view.visibility = View.VISIBLE
            deliveryView.layoutParams = RadioGroup.LayoutParams(0, RadioGroup.LayoutParams.MATCH_PARENT, 1F)
            _pri_number.visibility = View.VISIBLE
            _speed_divide.visibility = View.VISIBLE
        }else {
            pri_delivery_view.visibility = View.GONE
            deliveryView.layoutParams = RadioGroup.LayoutParams(0, RadioGroup.LayoutParams.MATCH_PARENT, 2F)
            _pri_number.visibility = View.GONE
            _speed_divide.visibility = View.GONE
        }
    }
    /**
     * touch事件
     */
    private fun initListener() {
        // The two boxes are set by hand so exactly one stays checked; the local redraw happens at
        // once and getNetData redraws again when its response arrives.
        unCompleteIndex.setOnClickListener {
            getNetData()
            updatePriorityViews(true)
            unCompleteIndex.isChecked = true
            completedIndex.isChecked = false
            loadTaskList(completedIndex.isChecked, getCurrentTab())
        }

        completedIndex.setOnClickListener {
            getNetData()
            // The priority tab and badge are hidden while completed tasks are shown.
            updatePriorityViews(false)
            completedIndex.isChecked = true
            unCompleteIndex.isChecked = false
            loadTaskList(completedIndex.isChecked, getCurrentTab())
        }

        adapter.setItemClickListener(object : TaskListAdapter.ItemClickListener {
            override fun pickupClick(taskData: TaskListData) {
                // Finds the cached pickup whose id, as text, equals the row's orderId; nothing
                // opens when none matches.
                val dataPickup = mConfig.mAppData?.pickup?.asSequence()?.filter { taskData.orderId == it.id.toString() }
               if (dataPickup != null && dataPickup.count() != 0) {
                   // Clears the flag on the cached object before it is passed to the detail
                   // screen.
                   dataPickup.first().pick_get_unfinish_task = false
                   // pickup_category picks the fragment pair; start_enabled picks the detail
                   // fragment over the task-details one, and any category outside 1 to 6 opens
                   // nothing.
                   when(taskData.pickup_category) {
                       1 -> {
                           val pairs = arrayOf(
                               "fragment_class_name" to when(taskData.start_enabled){
                                   true -> PickDetailFragment::class.java.canonicalName
                                   false -> ConvertTaskDetailsFragment::class.java.canonicalName

                               },
                               "params" to Bundle().apply {
                                   putString(TASK_ID_KEY,taskData.orderId)
                                   putSerializable("pickTaskDetail", dataPickup.first())
                               }
                           )
                           startActivityForResult(
                               AnkoInternals.createIntent(this@TaskFragment.requireActivity(), PickupActivity::class.java, pairs),
                               REQUEST_PICKUP_DETAIL)
                       }
                       2 -> {
                           val pairs = arrayOf(
                               "fragment_class_name" to when(taskData.start_enabled){
                                   true -> KAPickDetailFragment::class.java.canonicalName
                                   false -> KAPickTaskDetailsFragment::class.java.canonicalName

                               },
                               "params" to Bundle().apply {
                                   putString(TASK_ID_KEY,taskData.orderId)
                                   putSerializable("pickTaskDetail", dataPickup.first())
                               }
                           )
                           startActivityForResult(
                               AnkoInternals.createIntent(this@TaskFragment.requireActivity(), PickupActivity::class.java, pairs),
                               REQUEST_PICKUP_DETAIL)
                       }

                       3 -> {
                           val pairs = arrayOf(
                               "fragment_class_name" to
                                   when (taskData.start_enabled || taskData.completeFlag == 1) {
                                       true -> QuickPickDetailFragment::class.java.canonicalName
                                       false -> QuickPickTaskDetailsFragment::class.java.canonicalName
                                   }
                               ,
                               "params" to Bundle().apply {
                                   putString(TASK_ID_KEY, taskData.orderId)
                                   putSerializable("pickTaskDetail", dataPickup.first())
                               }
                           )
                           startActivityForResult(
                               AnkoInternals.createIntent(this@TaskFragment.requireActivity(), PickupActivity::class.java, pairs),
                               REQUEST_PICKUP_DETAIL)
                       }
                        4 -> {
                            val pairs = arrayOf(
                            "fragment_class_name" to when(taskData.start_enabled){
                                true -> TypeFourPickDetailFragment::class.java.canonicalName
                                false -> PickupTaskDetailFragment::class.java.canonicalName

                            },
                                "params" to Bundle().apply {
                                    putString(TASK_ID_KEY,taskData.orderId)
                                    putSerializable("pickTaskDetail", dataPickup.first())
                                }
                        )
                        startActivityForResult(AnkoInternals.createIntent(this@TaskFragment.requireActivity(), PickupActivity::class.java, pairs),
                            REQUEST_PICKUP_DETAIL)
                    }

                        5 -> {
                            val pairs = arrayOf(
                                    "fragment_class_name" to when(taskData.start_enabled){
                                        true -> TypeFivePickupDetailFragment::class.java.canonicalName
                                        false -> TypeFiveTaskDetailsFragment::class.java.canonicalName

                                    },
                                    "params" to Bundle().apply {
                                        putString(TASK_ID_KEY,taskData.orderId)
                                        putSerializable("pickTaskDetail", dataPickup.first())
                                    }
                            )
                            startActivityForResult(AnkoInternals.createIntent(this@TaskFragment.requireActivity(), PickupActivity::class.java, pairs),
                                    REQUEST_PICKUP_DETAIL)

                        }
                        6 -> {
                            val pairs = arrayOf(
                                "fragment_class_name" to when(taskData.start_enabled){
                                    true ->  T6PickDetailFragment::class.java.canonicalName
                                    false -> T6TaskDetailFragment::class.java.canonicalName
                                },
                                "params" to Bundle().apply {
                                    putString(TASK_ID_KEY,taskData.orderId)
                                    putSerializable("pickTaskDetail", dataPickup.first())
                                }
                            )
                            startActivityForResult(
                                AnkoInternals.createIntent(this@TaskFragment.requireActivity(), PickupActivity::class.java, pairs),
                                REQUEST_PICKUP_DETAIL)
                        }

                    }
                }

            }

            override fun deliveryClick(taskData: TaskListData) {
                //要传这个数据到派件页面去
                val dataList = mConfig.mAppData?.delivery?.filter { taskData.orderId == it.recent_pno || taskData.orderId == it.pno }
                if (dataList != null && dataList.isNotEmpty()) {
                    // delivery_category 2 and 3 get their own screens; every other value opens
                    // DeliveryFragment, each with the first matching delivery.
                    when (taskData.delivery_category) {
                        2 -> {

                            val pairs = arrayOf(
                                "fragment_class_name" to BackDeliveryFragment::class.java.canonicalName,
                                "params" to Bundle().apply {
                                    putSerializable("deliveryData",dataList[0])
                                }
                            )
                            startActivityForResult(AnkoInternals.createIntent(this@TaskFragment.requireActivity(), DeliveryActivity::class.java, pairs),
                                REQUEST_DELIVERY_DETAIL)
                        }
                        3 -> {
                            val pairs = arrayOf(
                                "fragment_class_name" to TransportResponseDeliveryFragment::class.java.canonicalName,
                                "params" to Bundle().apply {
                                    putSerializable("deliveryData",dataList[0])
                                }
                            )
                            startActivityForResult(AnkoInternals.createIntent(this@TaskFragment.requireActivity(), DeliveryActivity::class.java, pairs),
                                REQUEST_DELIVERY_DETAIL)
                        }
                        else -> {
                            val pairs = arrayOf(
                                "fragment_class_name" to DeliveryFragment::class.java.canonicalName,
                                "params" to Bundle().apply {
                                    putSerializable("deliveryData",dataList[0])
                                }
                            )
                            startActivityForResult(AnkoInternals.createIntent(this@TaskFragment.requireActivity(), DeliveryActivity::class.java, pairs),
                                REQUEST_DELIVERY_DETAIL)
                        }
                    }
                }
            }

            override fun dailePhone(phone_num: String, _pno: String) {
                // Makes the next onResume refetch, so call times and states shown after the call
                // are current.
                mCallCustomer = true
                Analytics.report("dial_task", null)
                //打开通话
                val converStr = getCallString(phone_num)
                startCall(converStr, _mActivity)

                current_pno = _pno
                Timber.i("[phone log] click delivery call ! [phone:$converStr]")

                // The callback is empty; the listener is stored so unRegistCallListener can remove
                // it later.
                mFlashPhoneStateListener = CallStateListener.setCallListener {
                }

                // Each dial registers a new listener without removing the one stored before it.
                mTelephonyManager?.listen(mFlashPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
            }
        })

        // Pull-to-refresh only fetches; the list is redrawn when the request succeeds.
        refresh_task.setOnRefreshListener {
            getNetData()
        }

        // Uses the tab from the event instead of getCurrentTab, then redraws from cache before
        // fetching.
        deliveryPickupChange.setOnCheckedChangeListener { _: RadioGroup, i: Int ->
            if (i == deliveryView.id) {
                loadTaskList(completedIndex.isChecked, TAB_DELIVERY)
            } else if (i == pri_delivery_view.id) {
                loadTaskList(completedIndex.isChecked, TAB_PRIORITY_DELIVERY)
            } else if (i == pickupView.id) {
                loadTaskList(completedIndex.isChecked, TAB_PICKUP)
            }
            refresh_task.isRefreshing = true
            getNetData()
        }
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        // The recycler view and TelephonyManager are set up before any load or dial can use them.
        setupRecyclerView()
        mTelephonyManager = _mActivity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        getNetData()
        initListener()

        // Draws the cached data while the first fetch started above is still running.
        loadTaskList(false, TAB_DELIVERY)
        // Decided once, from whatever data is cached when the view is created.
        pathPlan.visibility =
                if (mConfig.mAppData == null || mConfig.mAppData!!.unfinished <= 0 || !isTrainingApp()) View.GONE else View.VISIBLE

        pathPlan.setOnClickListener {
            val pairs = arrayOf(
                "fragment_class_name" to TaskMapFragment::class.java.canonicalName
            )
            // Request code 13 is not handled by onActivityResult, so returning from the map does
            // not refresh.
            startActivityForResult(
                AnkoInternals.createIntent(this@TaskFragment.requireActivity(), CourierShellActivity::class.java, pairs),
                13)
        }
    }

    /**
     * 刷新数据，从本地拿出来显示
     */
    fun refreshList(){
        // Redraws from the cached data without fetching, keeping the current filter and tab.
        loadTaskList(completedIndex.isChecked, getCurrentTab())
    }

}
