package com.velmebex.backyard.mileage

import androidx.hilt.lifecycle.ViewModelInject
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velmebex.express.core.data.AttResult
import com.velmebex.express.core.data.Event
import com.velmebex.express.core.data.EventLiveData
import com.velmebex.express.odometer.OdometerRepository
import com.velmebex.express.odometer.data.MileData
import com.velmebex.express.odometer.data.OdometerBody
import kotlinx.coroutines.launch

/**
 * View model of OdometerReportFragment (built by OdometerViewModelFactory).
 * getMileInfoResult carries the mile data, or null when it could not be loaded;
 * submitMileageResult carries null when the mileage was accepted, otherwise the reason.
 */
class OdometerViewModel @ViewModelInject constructor(
    private val repository: OdometerRepository
) : ViewModel() {

    val getMileInfoResult = EventLiveData<MileData?>()
    val submitMileageResult = EventLiveData<String?>()

    private val refreshResult = MutableLiveData<Boolean>()

    /** Whether the mile data last asked for is a reload after a change of car (LoadMileDataOnSuccess reads it). */
    fun isRefreshResult(): LiveData<Boolean> = refreshResult

    fun getMileInfo(date: String, changeCar: Boolean) {
        refreshResult.value = changeCar
        viewModelScope.launch {
            getMileInfoResult.value = Event((repository.getMileInfo(date) as? AttResult.Success)?.data?.data)
        }
    }

    fun submitMileage(body: OdometerBody) {
        viewModelScope.launch {
            submitMileageResult.value = Event(
                when (val result = repository.submitMileage(body)) {
                    is AttResult.Success -> null
                    is AttResult.Fail -> result.data?.message ?: ""
                    is AttResult.Error -> result.exception.message ?: ""
                }
            )
        }
    }
}
