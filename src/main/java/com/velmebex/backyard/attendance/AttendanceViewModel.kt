/*
 * Drives the attendance screen's server calls. Each public method launches a coroutine in
 * viewModelScope, awaits an AttendanceRepository call and wraps the result in an Event on one of
 * the exposed LiveData fields for the UI to observe. Photo upload has two stages: the repository
 * first returns upload credentials, then the file is sent to OSS on the IO dispatcher and only the
 * resulting object key is published.
 */
package com.velmebex.backyard.attendance

import androidx.hilt.lifecycle.ViewModelInject
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.velmebex.core.app.ExpressApplication
import com.velmebex.core.net.ResponseData
import com.velmebex.express.attendance.AttendanceRepository
import com.velmebex.express.attendance.data.AttendanceBody
import com.velmebex.express.attendance.data.ImageVerifyBody
import com.velmebex.express.attendance.data.RemittanceHelperData
import com.velmebex.express.attendance.data.UploadBody
import com.velmebex.express.attendance.data.WorkAttendance
import com.velmebex.express.core.data.AttResult
import com.velmebex.express.core.data.Event
import com.velmebex.express.core.data.EventLiveData
import com.velmebex.express.core.onError
import com.velmebex.express.core.onFail
import com.velmebex.express.core.onSuccess
import com.velmebex.express.msg.data.RemittanceBody
import com.velmebex.express.msg.data.RemittanceRes
import com.velmebex.upload.OssUploader

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AttendanceViewModel @ViewModelInject constructor(
    private val repository: AttendanceRepository,
) : ViewModel() {

    val attendanceStatusResult = EventLiveData<AttResult<ResponseData<WorkAttendance>>>()
    val imageVerifyResult = EventLiveData<AttResult<ResponseData<Any>>>()
    val attendanceResult = EventLiveData<AttResult<ResponseData<Any>>>()
    val remittanceResult = EventLiveData<AttResult<ResponseData<RemittanceRes>>>()

    /**
     * This is plain MutableLiveData, not an Event, so the latest helper data stays readable by any
     * later observer.
     */
    val remittanceHelperDataResult = MutableLiveData<RemittanceHelperData>()
    /**
     * Holds an Event wrapping the OSS object key, or null when the upload fails.
     */
    val uploadPhotoKeyResult = EventLiveData<String?>()

    fun attendance(body: AttendanceBody) {
        viewModelScope.launch {
            attendanceResult.value = Event(repository.attendanceCreate(body))
        }
    }

    /**
     *  @param lat 纬度
     *  @param lng 经度
     */
    fun attendanceStatus(lat: Double, lng: Double, timeAllow: Boolean?, clientId: String) {
        viewModelScope.launch {
            attendanceStatusResult.value =
                Event(repository.attendanceStatus(lat, lng, timeAllow, clientId))
        }
    }

    fun imageVerify(body: ImageVerifyBody) {
        viewModelScope.launch {
            imageVerifyResult.value = Event(repository.imageVerify(body))
        }
    }

    fun remittance(body: RemittanceBody, data: RemittanceHelperData) {
        viewModelScope.launch {
            // This is set before the request is awaited, so the helper data is already in place
            // when remittanceResult fires.
            remittanceHelperDataResult.value = data
            remittanceResult.value = Event(repository.remittance(body))
        }
    }

    /***
     *  上传文件到 OSS，成功时返回 object key，失败返回 null
     */
    private fun uploadToOss(objKey: String, data: UploadBody): String? {
        // Any exception from the upload is swallowed and turns into a null return.
        try {
            // The local file path arrives here as objKey, while the endpoint, credentials, bucket
            // and object key all come from the server's UploadBody.
            val output = OssUploader.toUploadFile(
                ExpressApplication.instance().applicationContext,
                data.endpoint,
                data.access_key_id,
                data.signature,
                data.bucket_name,
                data.object_key,
                objKey,
                data.date,
                true
            )
            // A non-null output means success, and the key reported is the server-assigned
            // data.object_key, not anything read from output.
            if (output != null) return data.object_key
        } catch (e: Exception) {
        }
        return null
    }

    fun uploadPhoto(fileName: String, filePath: String) {
        viewModelScope.launch {
            repository.uploadPhoto(fileName)
                .onSuccess { data ->
                    viewModelScope.launch(Dispatchers.IO) {
                        uploadPhotoKeyResult.postValue(Event(uploadToOss(filePath, data.data)))
                    }
                }
                .onFail {
                    // On failure or error the field is set to null itself, not to an Event holding
                    // null, so observers must handle both shapes.
                    uploadPhotoKeyResult.value = null
                }
                .onError {
                    uploadPhotoKeyResult.value = null
                }
        }
    }
}
