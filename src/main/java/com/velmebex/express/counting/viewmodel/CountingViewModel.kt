/*
 * Runs each counting-batch request through the repository in its own coroutine on viewModelScope
 * and posts the outcome as an Event in a separate LiveData per operation. Screens call an action
 * method, then observe the matching field. Nothing links the calls, so any needed order of calls
 * is up to the caller. Return and order-list results also carry the parcel or batch number that
 * was sent, so an observer can tell which request a result belongs to. Coroutines stop when the
 * ViewModel is cleared, so a request still running then posts nothing.
 */
package com.velmebex.express.counting.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velmebex.core.net.ResponseData
import com.velmebex.express.core.data.Event
import com.velmebex.express.core.result.KitResult
import com.velmebex.express.counting.data.BatchResData
import com.velmebex.express.counting.data.CountingPackageItem
import com.velmebex.express.counting.data.CreateBatchBody
import com.velmebex.express.counting.repository.CountingRepository
import kotlinx.coroutines.launch

class CountingViewModel(private val repository: CountingRepository) : ViewModel() {

    private val _createBatchResult = MutableLiveData<Event<KitResult<ResponseData<BatchResData>>>>()
    val createBatchResult: MutableLiveData<Event<KitResult<ResponseData<BatchResData>>>> = _createBatchResult

    private val _orderTakeResult = MutableLiveData<Event<KitResult<ResponseData<CountingPackageItem>>>>()
    val orderTakeResult: MutableLiveData<Event<KitResult<ResponseData<CountingPackageItem>>>> = _orderTakeResult

    private val _runningBatchResult = MutableLiveData<Event<KitResult<ResponseData<List<String>>>>>()
    val runningBatchResult: MutableLiveData<Event<KitResult<ResponseData<List<String>>>>> = _runningBatchResult

    private val _finishBatchResult = MutableLiveData<Event<KitResult<ResponseData<Any>>>>()
    val finishBatchResult: MutableLiveData<Event<KitResult<ResponseData<Any>>>> = _finishBatchResult

    private val _orderReturnResult = MutableLiveData<Event<RemoveItemResult>>()
    val orderReturnResult: MutableLiveData<Event<RemoveItemResult>> = _orderReturnResult

    private val _batchOrdersResult = MutableLiveData<Event<JoinBatchResult>>()
    val batchOrdersResult: MutableLiveData<Event<JoinBatchResult>> = _batchOrdersResult

    private val _orderRetakeResult = MutableLiveData<Event<KitResult<ResponseData<CountingPackageItem>>>>()
    val orderRetakeResult: MutableLiveData<Event<KitResult<ResponseData<CountingPackageItem>>>> = _orderRetakeResult

    /**
     * viewModelScope runs on the main dispatcher, so setting value directly here happens on the
     * main thread.
     */
    fun counterFinish(batch_no: String) {
        viewModelScope.launch {
            val result = repository.counterFinish(batch_no)
            _finishBatchResult.value = Event(result)
        }
    }

    /**
     * The defaults ask for the first page of 20. Each call launches on its own, so if responses
     * arrive out of order, the one that lands last overwrites the LiveData value.
     */
    fun counterOrderFind(
        batch_no: String,
        staff_info_id: String,
        pageNumber: Int = 1,
        pageSize: Int = 20
    ) {
        viewModelScope.launch {
            val result = repository.counterOrderFind(batch_no, staff_info_id, pageNumber, pageSize)
            _batchOrdersResult.value = Event(
                JoinBatchResult(batch_no = batch_no, result = result)
            )
        }
    }

    /**
     * Parameters arrive as pno then batch_no, but the repository takes batch_no first, so the
     * order is swapped in the call below.
     */
    fun counterOrderRetake(pno: String, batch_no: String) {
        viewModelScope.launch {
            val result = repository.counterOrderRetake(batch_no, pno)
            _orderRetakeResult.value = Event(result)
        }
    }

    fun counterOrderReturn(pno: String) {
        viewModelScope.launch {
            val result = repository.counterOrderReturn(pno)
            // Pairing the result with pno lets the observer know which parcel's return succeeded
            // or failed.
            _orderReturnResult.value = Event(
                RemoveItemResult(pno = pno, result = result)
            )
        }
    }

    fun counterOrderTake(pno: String, batch_no: String) {
        viewModelScope.launch {
            val result = repository.counterOrderTake(batch_no, pno)
            _orderTakeResult.value = Event(result)
        }
    }

    fun counterRunningBatchFind() {
        viewModelScope.launch {
            val result = repository.counterRunningBatchFind()
            _runningBatchResult.value = Event(result)
        }
    }

    fun counterStart(batch_no: String) {
        viewModelScope.launch {
            val body = CreateBatchBody(batch_no)
            // Only this action builds a request body; the others pass plain strings to the
            // repository.
            _createBatchResult.value = Event(repository.counterStart(body))
        }
    }
}
