/*
 * Holds dial-screen state and talks to the repository and the call service. Number lookups and
 * parcel scans run in viewModelScope and post their results as Event-wrapped values to LiveData
 * fields that the screen observes. Call-time reports go to one of two endpoints, chosen by whether
 * task data is supplied. Task lookup by pno searches TaskCache off the main thread and posts the
 * match to mDeliveryData.
 */
package com.velmebex.express.main.dial.viewmodel

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.ResponseData
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.configuration.data.ContactItem
import com.velmebex.express.core.data.Event
import com.velmebex.express.core.result.KitResult
import com.velmebex.express.core.result.onSuccess
import com.velmebex.express.dial.DialTaskData
import com.velmebex.express.dial.HoverPhoneContactBody
import com.velmebex.express.dial.ParcelScanData
import com.velmebex.express.dial.RealNumberData
import com.velmebex.express.dial.repository.DialRepository
import com.velmebex.express.main.dial.TaskCache
import com.velmebex.express.task.DeliverTaskService
import com.velmebex.express.task.data.CallRecordTypeData
import com.velmebex.express.task.data.ReportCallBody
import com.velmebex.express.task.data.ReportCallItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class DialViewModel(private val repository: DialRepository) : ViewModel() {

    /**
     * Gets the task that searchTaskByPno finds for a pno, or null when the cache has none.
     */
    val mDeliveryData = MutableLiveData<DialTaskData?>()

    val mRealNumberData = MutableLiveData<Event<KitResult<ResponseData<RealNumberData>>?>>()
    val mParcelScanResult = MutableLiveData<Event<KitResult<ResponseData<ParcelScanData>>?>>()
    fun getRealNumber(fNumber: String, toCall: Boolean) {
        viewModelScope.launch {
            val result = repository.getRealNumber(fNumber)
            // onSuccess copies the caller's toCall flag onto the result, so the observer can tell
            // a lookup meant for dialling from a plain one; a null result still posts an Event
            // holding null.
            mRealNumberData.value = Event(result?.onSuccess { it.toCall = toCall })
        }
    }

    fun parcelScan(pno: String) {
        viewModelScope.launch {
            mParcelScanResult.value = Event(repository.parcelScan(pno))
        }
    }

    fun reportCallTime(
        context: Context,
        contactItem: ContactItem,
        pno: String?,
        taskId: List<DialTaskData>?
    ) {
        // GlobalScope is not tied to this ViewModel, so the report keeps running after
        // viewModelScope is cancelled.
        GlobalScope.launch {
            if (taskId == null) {
                // With no task list, the call is reported against the pno, with a timestamp in
                // whole seconds, for example 1700000000123 ms divided by 1000 gives "1700000000".
                val index = HoverPhoneContactBody(
                    pno.toString(),
                    (System.currentTimeMillis() / 1000).toString(),
                    CallRecordTypeData(
                        contactItem.type,
                        contactItem.number,
                        contactItem.diabolo_duration,
                        contactItem.duration,
                        contactItem.start_time,
                        2,
                        contactItem.hangup_type
                    )
                )
                repository.hoverPhoneContact(index)
            } else {
                // Task calls are reported to the call service endpoint
                val service = Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build()
                    .create(DeliverTaskService::class.java)
                // Builds one ReportCallItem per task, from its id and taskType, so a single call
                // is reported for every task in the list.
                val index = ReportCallBody(taskId.map {
                    ReportCallItem(it.id, it.taskType)
                },
                    contactItem.number,
                    contactItem.diabolo_duration,
                    contactItem.duration,
                    contactItem.start_time,
                    2,
                    contactItem.type,
                    contactItem.hangup_type
                    )
                service.reportCall(index).awaitFlashResponse()
            }
        }
    }

    fun searchTaskByPno(pno: String) {
        viewModelScope.launch {
            // The cache search runs on Dispatchers.Default, and the assignment then runs back in
            // the launching context, as LiveData.value requires the main thread.
            mDeliveryData.value = withContext(coroutineContext + Dispatchers.Default) {
                TaskCache.searchTaskByPno(pno)
            }
        }
    }

}
