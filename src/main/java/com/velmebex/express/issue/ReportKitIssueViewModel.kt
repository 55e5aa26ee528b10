/*
 * Uploads an issue report's images, one optional video and one optional audio file to object
 * storage, then submits a work order that lists the stored object keys. For each file, upload
 * credentials come from parcelRepository.difficultUploadPhoto, and OssUploader performs the
 * transfer. uploadWorkOrder runs the steps in order (images, then video, then audio) and stops at
 * the first step that reports failure. Failures are posted to the matching upload LiveData, and
 * order-type and save results go to their own LiveData.
 */
package com.velmebex.express.issue

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.velmebex.core.net.BaseResponse
import com.velmebex.core.net.ResponseData
import com.velmebex.core.netx.Result
import com.velmebex.express.parcel.ParcelRepository
import com.velmebex.express.reportissue.ReportIssueRepository
import com.velmebex.express.reportissue.ReportOrderType
import com.velmebex.express.reportissue.UploadWorkOrderBody
import com.velmebex.express.upload.OssUploader
import com.lzy.imagepicker.bean.ImageItem

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.Dispatchers.IO
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Observers read outcomes from the public LiveData fields, each holding a Result whose success and
 * failure payloads are ResponseData.
 */
class ReportKitIssueViewModel(
    private val repository: ReportIssueRepository,
    private val parcelRepository: ParcelRepository
) : ViewModel() {
    /**
     * Set by getOrderType and saveOrder from viewModelScope, so value is assigned on the main
     * thread.
     */
    val getOrderTypeResult: MutableLiveData<Result<ResponseData<List<ReportOrderType>>, ResponseData<Any>>> =
        MutableLiveData()
    val saveOrderResult: MutableLiveData<Result<ResponseData<BaseResponse>, ResponseData<Any>>> =
        MutableLiveData()
    /**
     * The three upload results are written only on failure paths in this class, always through
     * postValue from IO work.
     */
    val uploadImgResult =  MutableLiveData<Result<ResponseData<Any>, ResponseData<Any>>>()
    val uploadVideoResult = MutableLiveData<Result<ResponseData<Any>, ResponseData<Any>>>()
    val uploadAudioResult = MutableLiveData<Result<ResponseData<Any>, ResponseData<Any>>>()


    fun getOrderType() {
        viewModelScope.launch { getOrderTypeResult.value = repository.getOrderType() }
    }

    /**
     * Also called by uploadWorkOrder once every requested upload has finished, which starts a
     * second coroutine for the request.
     */
    fun saveOrder(uploadWorkOrderBody: UploadWorkOrderBody) {
        viewModelScope.launch { saveOrderResult.value = repository.saveOrder(uploadWorkOrderBody) }
    }


    /**
     *  @returns true:continue    false:stop
     *  */
    private suspend fun uploadAV(path: String, fileList: ArrayList<String>): Boolean = withContext(coroutineContext + IO) {
        // Stays true unless credentials fail or the upload throws, and becomes the return value
        // that lets uploadWorkOrder go on.
        var next = true
        // The name after the last slash is sent, so "/data/clip.mp4" gives "clip.mp4", and a path
        // without a slash is sent whole because lastIndexOf returns -1.
        val suffix = path.substring(path.lastIndexOf("/") + 1)
        val parcelResult = parcelRepository.difficultUploadPhoto(suffix)
        when (parcelResult) {
            is Result.Success -> {
                parcelResult.data.data?.let {
                    try {
                        val objectKey = OssUploader.uploadAvFile(
                            endpoint = it.endpoint, access_key_id = it.access_key_id,
                            signature = it.signature, bucket_name = it.bucket_name,
                            object_key = it.object_key, filePath = path, date = it.date,
                            withCompress = false)
                        // The list stores the object_key from the credentials; the uploader's
                        // return value is only checked for null.
                        if (null != objectKey) fileList.add(it.object_key)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        next = false
                        // A path ending in m4a is reported as audio, and anything else as video,
                        // in each failure branch.
                        if (path.endsWith("m4a")) uploadAudioResult.postValue(Result.Error(Exception("audio-upload-fail")))
                        else uploadVideoResult.postValue(Result.Error(Exception("video-upload-fail")))
                    }
                }
            }
            is Result.Error -> {
                next = false
                if (path.endsWith("m4a")) uploadAudioResult.postValue(Result.Error(parcelResult.exception))
                else uploadVideoResult.postValue(Result.Error(parcelResult.exception))
            }

            is Result.Fail -> {
                next = false
                if (path.endsWith("m4a")) uploadAudioResult.postValue(Result.Fail(parcelResult.data))
                else uploadVideoResult.postValue(Result.Fail(parcelResult.data))
            }
            else -> {}
        }
        return@withContext next
    }


    private suspend fun uploadImage(
        imageList: List<ImageItem>,
        imgFileList: ArrayList<String>
    ): Boolean = withContext(coroutineContext + IO) {
        // The loop below does not break, so images after a failed one are still attempted and each
        // failure posts again.
        var next = true
        imageList.forEach { data ->
            val path = data.path
            // Same suffix rule as uploadAV: only the file name part of the path is sent.
            val suffix = path.substring(path.lastIndexOf("/") + 1)
            //获取上传授权
            val parcelResult = parcelRepository.difficultUploadPhoto(suffix)
            when (parcelResult) {
                is Result.Success -> {
                    parcelResult.data.data?.let {
                        try {
                            val objectKey = OssUploader.uploadFile(
                                it.endpoint,
                                it.access_key_id,
                                it.signature,
                                it.bucket_name,
                                it.object_key,
                                data.path,
                                date = it.date,
                                withCompress = false
                            )
                            if (null != objectKey) imgFileList.add(it.object_key)
                            else {
                                uploadImgResult.postValue(Result.Error(Exception("img-upload-fail")))
                                next = false
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            uploadImgResult.postValue(Result.Error(Exception("img-upload-fail")))
                            next = false
                        }
                    }
                }
                is Result.Fail -> {
                    uploadImgResult.postValue(Result.Fail(parcelResult.data))
                    next = false
                }
                is Result.Error -> {
                    uploadImgResult.postValue(Result.Error(parcelResult.exception))
                    next = false
                }
            }
        }
        // True only if every image yielded a key and no step failed. For example, 3 images with
        // one upload returning a null key leaves 2 keys, so this returns false after posting an
        // error result.
        return@withContext imgFileList.size == imageList.size && next
    }

    /**
     * Ends by posting to saveOrderResult on success, or to one of the upload LiveData when any
     * step fails.
     */
    fun uploadWorkOrder(
        reportTagType: Int,
        mark: String,
        imageList: List<ImageItem>,
        videoPath: String?,
        audioPath: String?
    ) {
        viewModelScope.launch {
            val imgFileList = ArrayList<String>()
            // An empty image list skips uploading entirely, and the order is then saved with an
            // empty image key list.
            if (imageList.isNotEmpty() && !uploadImage(imageList, imgFileList)) return@launch
            val videoFileList = ArrayList<String>()
            // A null or empty path skips that upload, leaving its list empty.
            if (!videoPath.isNullOrEmpty() && !uploadAV(videoPath, videoFileList)) return@launch
            val audioFileList = ArrayList<String>()
            if (!audioPath.isNullOrEmpty() && !uploadAV(audioPath, audioFileList)) return@launch
            // Only the first key of the video and audio lists is sent, and an empty string is sent
            // when there is none.
            val uploadWorkOrderBody = UploadWorkOrderBody(
                reportTagType,
                4,
                "",
                mark,
                imgFileList,
                videoFileList.getOrNull(0) ?: "",
                audioFileList.getOrNull(0) ?: ""
            )
            saveOrder(uploadWorkOrderBody)
        }
    }
}
