/*
 * Backs a parcel issue-reporting screen: each commit entry point can upload groups of picked
 * photos, collect the returned object keys, and submit one DifficultBody or damage body to
 * ParcelRepository. Photo groups pass through uploadImage, which asks the repository for per-file
 * upload credentials, sends each file with OssUploader, and reports failures through
 * mUploadImgResult. Submissions land in mCommitResult, while flag reasons and configuration lists
 * are loaded into their own LiveData fields. Each call launches in viewModelScope, and in every
 * path the uploads return before the submission they feed is started.
 */
package com.velmebex.express.bigbar.keeper.issue

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velmebex.core.net.ResponseData
import com.velmebex.core.netx.Result
import com.velmebex.express.configuration.ConfigurationRepository
import com.velmebex.express.configuration.data.ConfigItem
import com.velmebex.express.core.data.Event
import com.velmebex.express.core.result.KitResult
import com.velmebex.express.parcel.ParcelRepository
import com.velmebex.express.parcel.data.DifficultBody
import com.velmebex.express.parcel.data.DifficultDamageUploadBody
import com.velmebex.express.parcel.data.FlagReasonReturn
import com.velmebex.express.task.data.ChangeAddressGetInfo
import com.velmebex.express.tipsoff.UnqualifiedPackageBody
import com.velmebex.express.upload.OssUploader
import com.lzy.imagepicker.bean.ImageItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Apart from the two repositories, its only state is the LiveData fields below; the screen
 * observes those fields and calls the entry points, each of which returns at once and delivers its
 * outcome later.
 */
class IssueViewModel(private val parcelRepository: ParcelRepository, internal val configurationRepository: ConfigurationRepository) : ViewModel() {

    val mParcelDetailInfo = MutableLiveData<Result<ResponseData<ChangeAddressGetInfo>, ResponseData<Any>>>()
    /**
     * Each load wraps the repository result in a new Event before setting it.
     */
    val mParcelFlagReason = MutableLiveData<Event<KitResult<ResponseData<FlagReasonReturn>>>>()
    val mConfigList = MutableLiveData<Result<List<ConfigItem>, Throwable>>()
    val mRejectConfigList = MutableLiveData<Result<List<ConfigItem>, Throwable>>()
    /**
     * Only uploadImage writes this, with postValue from the IO thread, once per failing photo;
     * LiveData keeps only the last of several posts made before the main thread runs, so a batch
     * with many failures may surface just one message.
     */
    val mUploadImgResult = MutableLiveData<Result<ResponseData<Any>, ResponseData<Any>>>()
    /**
     * Written by both commit and submitDamage, so an observer sees either repository's result here
     * with no marker of which call produced it.
     */
    val mCommitResult = MutableLiveData<Result<ResponseData<Any>, ResponseData<Any>>>()

    /**
     * Used only by tornCommit's damage path; sends the route-based body to damageUpload instead of
     * problemSubmission.
     */
    private fun submitDamage(body: DifficultDamageUploadBody) {
        viewModelScope.launch {
            mCommitResult.value = parcelRepository.damageUpload(body)
        }
    }

    /**
     * Uploads the photos with no key prefix and commits only when every photo produced a key; on
     * failure nothing is submitted and the error has already been posted to mUploadImgResult.
     */
    fun abandonCommit(orderId: String, photos: ArrayList<ImageItem>, reasonId: Int, remark: String?, difficultyContrabandCategory: Long?) {
        viewModelScope.launch {
            val uploadImage = ArrayList<String>()
            if (uploadImage(photos, uploadImage)) {
                commit(orderId, DifficultBody(
                    difficulty_marker_category = reasonId,
                    remark = remark,
                    image_keys = uploadImage,
                    difficulty_contraband_category = difficultyContrabandCategory
                ))
            }

        }
    }

    /**
     * Starts a separate coroutine, so callers that invoke it from inside their own launch return
     * right away and the result appears in mCommitResult later, assigned on the main dispatcher.
     */
    fun commit(orderId: String, difficultBody: DifficultBody) {
        viewModelScope.launch {
            mCommitResult.value = parcelRepository.problemSubmission(orderId, difficultBody)
        }
    }

    fun getFlagReasonDifficult(pno: String, isFromScanner: Boolean) {
        viewModelScope.launch {
            mParcelFlagReason.value = Event(parcelRepository.getFlagReasonDifficult(pno, isFromScanner))
        }
    }

    /**
     * subType falls back to type, so getMarkConfigListFromJson("k", 3) asks for type 3 and subType
     * 3; the repository call runs on IO and the value is set back on the main dispatcher.
     */
    fun getMarkConfigListFromJson(itemKey: String, type: Int, subType: Int = type) {
        viewModelScope.launch {
            mConfigList.value = withContext(Dispatchers.IO) {
                configurationRepository.getMarkConfigListFromJson(json = itemKey, type = type, subType = subType)
            }
        }
    }

    /**
     * Same IO-then-main pattern as the mark list, but the result goes to mRejectConfigList so both
     * lists can be observed separately.
     */
    fun getRejectCategory() {
        viewModelScope.launch {
            mRejectConfigList.value = withContext(Dispatchers.IO) {
                configurationRepository.getRejectCategory()
            }
        }
    }

    /**
     * 货物破损
     */
    fun mIssueDamagedCommit(
        isShowUploadView: Boolean,
        orderId: String,
        photos: ArrayList<ImageItem>,
        mBeforeSelectedAllSidePhotos: ArrayList<ImageItem>,
        mBeforeSelectedBreakPhotos: ArrayList<ImageItem>,
        reasonId: Int,
        remark: String?,
        rejectReasonId: Long?,
        violate_flag: Boolean = false,
        violate_rules: UnqualifiedPackageBody? = null // 寄方规范使用
    ) {
        viewModelScope.launch {

            // When the upload section is hidden no photo is touched, and image_keys is sent as
            // null rather than an empty list.
            if (!isShowUploadView) {
                //没有照片提交时
                commit(
                    orderId,
                    DifficultBody(
                        difficulty_marker_category = reasonId,
                        remark = remark,
                        image_keys = null,
                        rejection_category = rejectReasonId,

                        //寄方规范使用
                        violate_flag = violate_flag,
                        violate_rules = violate_rules
                    )
                )
                return@launch
            }

            val beforeParcelImagesKeyList = ArrayList<String>()
            val beforeAllSideImagesKeyList = ArrayList<String>()
            val beforeBreakImagesKeyList = ArrayList<String>()

            // Groups upload one after another; the first group that fails ends the coroutine, so
            // later groups are never uploaded and no commit happens, while objects already stored
            // for earlier groups are kept.
            if (!uploadImage(photos, beforeParcelImagesKeyList, "headpno_")) return@launch
            if (!uploadImage(mBeforeSelectedAllSidePhotos, beforeAllSideImagesKeyList, "headaround_")) return@launch
            if (!uploadImage(mBeforeSelectedBreakPhotos, beforeBreakImagesKeyList, "headdetail_")) return@launch


            // Keys are joined in a fixed order: sheet photos, then all-side, then break photos, so
            // two, three and one photos give six keys with the two headpno_ keys first.
            val allBeforeImages = ArrayList<String>()
            allBeforeImages.addAll(beforeParcelImagesKeyList)
            allBeforeImages.addAll(beforeAllSideImagesKeyList)
            allBeforeImages.addAll(beforeBreakImagesKeyList)

            commit(
                orderId,
                DifficultBody(
                    difficulty_marker_category = reasonId,
                    remark = remark,
                    image_keys = allBeforeImages,
                    rejection_category = rejectReasonId,

                    //寄方规范使用
                    violate_flag = violate_flag,
                    violate_rules = violate_rules
                )
            )
        }
    }

    /**
     *  商品破损 否 rejectCommit
     *  其他
     */
    fun otherAndRejectCommit(
        isShowUploadView: Boolean,
        orderId: String,
        photos: ArrayList<ImageItem>,
        reasonId: Int,
        remark: String?,
        rejectReasonId: Long?,

        violate_flag: Boolean = false,
        violate_rules: UnqualifiedPackageBody? = null // 寄方规范使用
    ) {
        viewModelScope.launch {
            // Same hidden-upload shortcut as the damaged-goods commit, with image_keys null.
            if (!isShowUploadView) {
                commit(
                    orderId,
                    DifficultBody(
                        difficulty_marker_category = reasonId,
                        remark = remark,
                        image_keys = null,
                        rejection_category = rejectReasonId,

                        //寄方规范使用
                        violate_flag = violate_flag,
                        violate_rules = violate_rules
                    )
                )
                return@launch
            }

            val beforeParcelImagesKeyList = ArrayList<String>()

            // Single photo group without a prefix; the commit runs only if uploadImage returned
            // true.
            if (uploadImage(photos, beforeParcelImagesKeyList)) {
                commit(
                    orderId,
                    DifficultBody(
                        difficulty_marker_category = reasonId,
                        remark = remark,
                        image_keys = beforeParcelImagesKeyList,
                        rejection_category = rejectReasonId,

                        //寄方规范使用
                        violate_flag = violate_flag,
                        violate_rules = violate_rules
                    )
                )
            }
        }
    }

    /**
     * Has no isShowUploadView switch, so photos are always uploaded, and no rejection_category is
     * sent; both branches wrap remarkBottom in a new UnqualifiedPackageBody keyed by orderId.
     */
    fun specialDamageCommit(
        orderId: String,
        reasonId: Int,
        beforePhotos: ArrayList<ImageItem>,
        beforeSelectedSheetPhotos: ArrayList<ImageItem>,
        beforeSelectedAllSidePhotos: ArrayList<ImageItem>,
        beforeSelectedBreakPhotos: ArrayList<ImageItem>,
        afterPhotos: ArrayList<ImageItem>,
        remark: String?,
        transitEnable: Boolean,
        remarkBottom: String,
    ) {
        viewModelScope.launch {
            // With transit disabled the three pre-sending groups are used and beforePhotos and
            // afterPhotos are ignored; with it enabled only beforePhotos and afterPhotos are used,
            // under pre_ and aft_.
            if (!transitEnable) {
                val beforeParcelImagesKeyList = ArrayList<String>()
                val beforeAllSideImagesKeyList = ArrayList<String>()
                val beforeBreakImagesKeyList = ArrayList<String>()

                if (!uploadImage(
                        beforeSelectedSheetPhotos,
                        beforeParcelImagesKeyList,
                        "headpno_"
                    )
                ) return@launch
                if (!uploadImage(
                        beforeSelectedAllSidePhotos,
                        beforeAllSideImagesKeyList,
                        "headaround_"
                    )
                ) return@launch
                if (!uploadImage(
                        beforeSelectedBreakPhotos,
                        beforeBreakImagesKeyList,
                        "headdetail_"
                    )
                ) return@launch

                val allBeforeImages = ArrayList<String>()
                allBeforeImages.addAll(beforeParcelImagesKeyList)
                allBeforeImages.addAll(beforeAllSideImagesKeyList)
                allBeforeImages.addAll(beforeBreakImagesKeyList)

                commit(
                    orderId,
                    DifficultBody(
                        difficulty_marker_category = reasonId,
                        remark = remark,
                        image_keys = allBeforeImages,
                        transit_enable = transitEnable,
                        violate_rules = UnqualifiedPackageBody(
                            pno = orderId,
                            remark = remarkBottom
                        )
                    )
                )

            } else {
                val beforeParcelImagesKeyList = ArrayList<String>()
                val afterParcelImagesKeyList = ArrayList<String>()

                if (!uploadImage(beforePhotos, beforeParcelImagesKeyList, "pre_")) return@launch
                if (!uploadImage(afterPhotos, afterParcelImagesKeyList, "aft_")) return@launch

                // This list holds the pre_ keys followed by the aft_ keys.
                val allBeforeImages = ArrayList<String>()
                allBeforeImages.addAll(beforeParcelImagesKeyList)
                allBeforeImages.addAll(afterParcelImagesKeyList)
                commit(
                    orderId,
                    DifficultBody(
                        difficulty_marker_category = reasonId,
                        remark = remark,
                        image_keys = allBeforeImages,
                        transit_enable = transitEnable,
                        violate_rules = UnqualifiedPackageBody(
                            pno = orderId,
                            remark = remarkBottom
                        )
                    )
                )

            }
        }
    }

    /**
     * 软包裹破损根据是否寄件前来判断是显示一个模块还是两个模块提交
     * 只勾选一个时以及后面的
     */
    fun tornCommit(
        isShowUploadView: Boolean,
        orderId: String,
        beforePhotos: ArrayList<ImageItem>,
        beforeSelectedAllSidePhotos: ArrayList<ImageItem>,
        beforeSelectedBreakPhotos: ArrayList<ImageItem>,
        afterPhotos: ArrayList<ImageItem>,
        reasonId: Int,
        remark: String?,
        rejectReasonId: Long?,
        damagedEnabled: Boolean?,
        parcelRouteId: Long?,

        violate_flag: Boolean = false,
        violate_rules: UnqualifiedPackageBody? = null, // 寄方规范使用

        material_category: Int?,
        demand_enabled: Boolean?
    ) {
        viewModelScope.launch {

            // Hidden-upload shortcut; unlike the other entry points it also forwards
            // material_category and demand_enabled.
            if (!isShowUploadView) {
                commit(
                    orderId,
                    DifficultBody(
                        difficulty_marker_category = reasonId,
                        remark = remark,
                        image_keys = null,
                        rejection_category = rejectReasonId,

                        violate_flag = violate_flag,
                        violate_rules = violate_rules,

                        material_category = material_category,
                        demand_enabled = demand_enabled
                    )
                )
                return@launch
            }

            val beforeParcelImagesKeyList = ArrayList<String>()
            val beforeAllSideImagesKeyList = ArrayList<String>()
            val beforeBreakImagesKeyList = ArrayList<String>()

            val afterImagesKey = ArrayList<String>()


            // A null damagedEnabled counts as false; only true together with a non-null
            // parcelRouteId takes the damage route, where just afterPhotos are uploaded and the
            // before groups, rejection, violation and material fields are not sent.
            if (damagedEnabled == true && parcelRouteId != null) {
                // If the after-photo upload fails, nothing is submitted and the coroutine simply
                // ends.
                if (uploadImage(afterPhotos, afterImagesKey, "aft_")) {
                    val images = ArrayList<String>()
                    images.addAll(afterImagesKey)
                    submitDamage(DifficultDamageUploadBody(parcelRouteId, remark = remark, images))
                }
            } else {
                // Four groups in order headpno_, headaround_, headdetail_, aft_; a failure in any
                // of them stops before later groups and before the commit.
                if (!uploadImage(beforePhotos, beforeParcelImagesKeyList, "headpno_")) return@launch
                if (!uploadImage(beforeSelectedAllSidePhotos, beforeAllSideImagesKeyList, "headaround_")) return@launch
                if (!uploadImage(beforeSelectedBreakPhotos, beforeBreakImagesKeyList, "headdetail_")) return@launch

                if (!uploadImage(afterPhotos, afterImagesKey, "aft_")) return@launch


                /**
                 * 受理前面登记被破损
                 */
                val allBeforeImages = ArrayList<String>()
                allBeforeImages.addAll(beforeParcelImagesKeyList)
                allBeforeImages.addAll(beforeAllSideImagesKeyList)
                allBeforeImages.addAll(beforeBreakImagesKeyList)

                /**
                 * 后面
                 */
                val allAfterImages = ArrayList<String>()
                allAfterImages.addAll(afterImagesKey)

                // Final order is all before keys then after keys, e.g. 1 sheet, 2 all-side, 0
                // break and 1 after photo give four keys in that order; the same list is then
                // assigned into the caller's violate_rules object in place, so it carries the keys
                // sent as image_keys, and a null violate_rules stays null.
                val allImages = ArrayList<String>()
                allImages.addAll(allBeforeImages)
                allImages.addAll(allAfterImages)

                // 寄方规范提交使用
                violate_rules?.images = allImages
                commit(
                    orderId,
                    DifficultBody(
                        difficulty_marker_category = reasonId,
                        remark = remark,
                        image_keys = allImages,
                        rejection_category = rejectReasonId,

                        violate_flag = violate_flag,
                        violate_rules = violate_rules,

                        material_category = material_category,
                        demand_enabled = demand_enabled
                    )
                )
            }
        }
    }


    /**
     * Returns true only when every photo produced a key and no step failed; an empty photo list
     * returns true with nothing added. Callers pass a fresh list because the final check compares
     * the list's whole size with the photo count.
     */
    suspend fun uploadImage(
        photos: ArrayList<ImageItem>,
        imageKeys: ArrayList<String>,
        prefix: String = ""
    ): Boolean {
        // Runs network and file work on IO, which is why failures are reported with postValue
        // rather than value.
        return withContext(Dispatchers.IO) {
            var isUpload = true
            // forEach does not stop on a failure, so remaining photos are still requested and
            // uploaded after one fails; keys are appended in photo order for those that succeed.
            photos.forEach { item ->
                val fileName = item.path.substring(item.path.lastIndexOf("/"))
                when (val result = parcelRepository.difficultUploadPhoto(prefix + fileName)) {
                    is Result.Success -> {
                        // Success with null data adds no key and posts nothing, and the size check
                        // at the end still makes the call return false.
                        result.data.data?.let {
                            try {
                                val uploadResult = OssUploader.uploadFile(
                                    endpoint = it.endpoint, access_key_id = it.access_key_id,
                                    signature = it.signature, bucket_name = it.bucket_name, object_key = it.object_key,
                                    filePath = item.path, date = it.date, withCompress = false
                                )

                                // A null upload result likewise adds no key without posting an
                                // error; only thrown exceptions post img-upload-fail.
                                if (uploadResult != null) imageKeys.add(it.object_key)
                            } catch (ex: Exception) {
                                //上传保存到对象存储失败
                                mUploadImgResult.postValue(Result.Error(Exception("img-upload-fail")))
                                isUpload = false
                            }
                        }

                    }
                    is Result.Fail -> {
                        // Fail forwards the repository's payload unchanged and marks the batch
                        // failed.
                        mUploadImgResult.postValue(Result.Fail(result.data))
                        isUpload = false
                    }
                    is Result.Error -> {
                        // Error forwards the repository's exception and marks the batch failed.
                        mUploadImgResult.postValue(Result.Error(result.exception))
                        isUpload = false
                    }
                }
            }
            // Example: three photos where the second gets a null upload result leave two keys, so
            // 2 != 3 returns false even though isUpload stays true.
            return@withContext  imageKeys.size == photos.size && isUpload
        }
    }
}
