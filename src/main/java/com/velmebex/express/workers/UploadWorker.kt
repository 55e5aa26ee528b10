/*
 * Uploads a parcel task's images in the background as a WorkManager coroutine worker and then
 * reports their storage keys to the server. For each image it asks the server for upload
 * credentials, sends the file to object storage through OssUploader and updates one status
 * notification with progress. All new keys plus any past keys go to updatePkgImage. On success the
 * notification is cancelled and the task's database row cleared. Every failure goes through
 * handleFailure, which asks for a retry until the attempt limit, then saves the task to the
 * database and posts a notification that opens a failed-task list.
 */
package com.velmebex.express.workers

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.velmebex.core.app.ExpressApplication
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.BaseResponse
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.ResponseData
import com.velmebex.core.net.call.FlashErrorResponse
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.resource.R
import com.velmebex.express.core.getFlashAppDatabase
import com.velmebex.express.configuration.data.UploadTaskItem
import com.velmebex.express.parcel.ParcelService
import com.velmebex.express.parcel.data.ImageKey
import com.velmebex.express.parcel.data.UpImageData
import com.velmebex.express.reimbursement.ImagePreData
import com.velmebex.express.upload.OssUploader
import com.google.gson.Gson
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.File

/**
 * Open, together with updatePkgImage, so a subclass can replace the final report call while
 * keeping the upload loop.
 */
open class UploadWorker(context: Context, workerParameters: WorkerParameters):
    CoroutineWorker(context, workerParameters)  {

    /**
     * Keys for the worker's inputData, read in doWork.
     */
    companion object{
        const val KEY_TASK_USER_NAME = "key_task_userName"
        const val KEY_TASK_PARCEL_NO = "key_task_parcel_no"
        const val KEY_IMAGE_PATH = "key_image_path"
        const val KEY_PARCEL_TASK_ID = "key_parcel_task_id"
        const val KEY_IMAGE_KEYS = "key_image_keys"
        const val KEY_TASK_PAST_KEY = "key_task_past_key"
        const val KEY_NOTIFICATION_ID = "key_notification_id"
        const val KEY_TASK_TYPE = "key_task_type"
        /**
         * runAttemptCount is 0 on the first run, so runs with counts 0 to 7 retry and the run with
         * count 8, the ninth, is final.
         */
        const val MAX_RUN_ATTEMPTS = 8
    }

    override suspend fun doWork(): Result {
        val parcelTaskId = inputData.getString(KEY_PARCEL_TASK_ID)
        // userName and parcelNo throw at once if absent, while the check below covers only the
        // task id and the image list.
        val userName = inputData.getString(KEY_TASK_USER_NAME)!!
        val parcelNo = inputData.getString(KEY_TASK_PARCEL_NO)!!
        val inputNotificationId = inputData.getInt(KEY_NOTIFICATION_ID, 0)
        val taskType = inputData.getInt(KEY_TASK_TYPE, 0)

        // Each entry is the JSON of one ImageType, the same form handleFailure stores in
        // imagePaths, so saved tasks can be fed back in.
        val pathList = inputData.getStringArray(KEY_IMAGE_PATH)?.map {
            Gson().fromJson(it , ImageType::class.java)
        }
        val pastKeys = inputData.getStringArray(KEY_TASK_PAST_KEY)
        if (parcelTaskId == null || pathList == null) {
            Toast.makeText(
                applicationContext,
                "image path error param...",
                Toast.LENGTH_SHORT
            ).show()
            return Result.failure()
        }
        // Maps file path to object key, so a path listed twice keeps only the key from its last
        // upload.
        val needUploadKeys = HashMap<String , String>()
        // The returned id is reused for progress updates, the failure notice and the final cancel.
        val notificationId = WorkerUtils.makeStatusNotification(
            applicationContext, applicationContext.getString(R.string.photoUploading),
            applicationContext.getString(R.string.waitPhotoUploading),
            applicationContext.getString(R.string.photoStartUpload),
            inputNotificationId
        )
        try {
            pathList.forEachIndexed { index, it ->
                if (File(it.path).exists().not()) {
                    // Works like continue, so a missing file is skipped with no key and no
                    // progress update, yet still counts in the total shown.
                    return@forEachIndexed
                }
                // A new Retrofit client is built for every image, and each request names the file
                // by whether it is the source image.
                val res : ResponseData<ImagePreData>? = try {
                    Retrofit.Builder()
                        .client(OKHttpWrapper.getClientInstance())
                        .addConverterFactory(GsonConverterFactory.create())
                        .baseUrl(fetchCallUrl())
                        .build()
                        .create(ParcelService::class.java)
                        .quickUploadImage(if (it.isSrcImage) "SRC.jpg" else "DST.jpg")
                        .awaitFlashResponse(true, true)
                } catch (e: FlashErrorResponse) {
                    // forEachIndexed is inline, so this return leaves doWork itself and stops the
                    // remaining images.
                    return handleFailure(
                        userName, parcelNo, notificationId, parcelTaskId,
                        "$runAttemptCount request object_key ==> network error",
                        pastKeys, taskType,
                        *pathList.map { Gson().toJson(it) }.toTypedArray()
                    )
                }
                // Only code 1 with non-null data is accepted; a null response or null data also
                // goes to handleFailure.
                val tmp = res?.takeIf { response -> response.code == 1 }?.data
                    ?: return handleFailure(
                        userName, parcelNo, notificationId, parcelTaskId,
                        "$runAttemptCount request object_key error ==> code not success",
                        pastKeys, taskType,
                        *pathList.map { Gson().toJson(it) }.toTypedArray()
                    )
                // A null result or a status other than 200 fails the whole run, even if earlier
                // images were uploaded.
                val uploadRes = OssUploader.uploadFile(
                    tmp.endpoint, tmp.access_key_id, tmp.signature, tmp.bucket_name, tmp.object_key,
                    it.path, tmp.date, false
                ) ?: return handleFailure(
                    userName, parcelNo, notificationId, parcelTaskId,
                    "upload file fail with file = $it & code = null",
                    pastKeys, taskType,
                    *pathList.map { Gson().toJson(it) }.toTypedArray()
                )
                if (uploadRes.statusCode != 200) {
                    return handleFailure(
                        userName, parcelNo, notificationId, parcelTaskId,
                        "upload file fail with file = $it & code = ${uploadRes.statusCode}",
                        pastKeys, taskType,
                        *pathList.map { Gson().toJson(it) }.toTypedArray()
                    )
                }
                // Progress shows the position in the full list, for example the second of five
                // images gives "2 / 5".
                WorkerUtils.makeStatusNotification(
                    applicationContext, "$userName ${applicationContext.getString(R.string.photoUploading)}",
                    "${index + 1} / ${pathList.size}",
                    "${index + 1} / ${pathList.size}",
                    notificationId
                )
                // A key is kept only after its upload succeeds, and since the map is local, a
                // retried run uploads every image again.
                needUploadKeys[it.path] = tmp.object_key
            }
        } catch (e: Exception) {
            // Catches any other exception thrown in the loop, as only FlashErrorResponse is caught
            // around the credential request.
            e.printStackTrace()
            return handleFailure(
                userName, parcelNo, notificationId, parcelTaskId,
                "error with ${e.message}",
                pastKeys, taskType,
                *pathList.map { Gson().toJson(it) }.toTypedArray()
            )
        }
        // Keys from this run, in hash map order, come first, followed by any keys passed in from
        // earlier runs.
        val keyList = ArrayList<ImageKey>()
        keyList.addAll(needUploadKeys.values.map { ImageKey(it) })
        if (pastKeys != null && pastKeys.isNotEmpty()) {
            pastKeys.forEach {
                keyList.add(ImageKey(it))
            }
        }
        // A null result is treated as a network error, any code other than 1 as a server-side
        // failure.
        val tmp = updatePkgImage(parcelTaskId, keyList)
        if (tmp != null) {
            if (tmp.code == 1) {
                WorkerUtils.cancelNotification(applicationContext, notificationId)
                //delete DB info
                getFlashAppDatabase().uploadTaskDao().clearItem(parcelTaskId)
                // The row is cleared only after the server accepted the keys, so a saved failed
                // task stays until a later successful run.
                return Result.success()
            }
            return handleFailure(
                userName, parcelNo, notificationId, parcelTaskId,
                "$runAttemptCount update image value fail ==> code=${tmp.code}",
                pastKeys, taskType,
                *pathList.map { Gson().toJson(it) }.toTypedArray()
            )
        }
        return handleFailure(
            userName, parcelNo, notificationId, parcelTaskId,
            "$runAttemptCount update image value fail ==> network error",
            pastKeys, taskType,
            *pathList.map { Gson().toJson(it) }.toTypedArray()
        )
    }

    /**
     * Decides between retry and final failure; imagePaths always carries the whole image list as
     * JSON, not only the images still pending.
     */
    private fun handleFailure(userName: String,
                              parcelNo : String,
                              notificationId : Int,
                              parcelTaskId : String,
                              message : String,
                              pastKeys : Array<String>?,
                              taskType: Int,
                              vararg imagePaths: String) : Result {
        // Before the limit it only returns retry, so nothing is saved and no failure notice is
        // shown on early attempts.
        return if (runAttemptCount >= MAX_RUN_ATTEMPTS) {
            // The toast is shown only when a top activity exists and is not finishing, and runs on
            // its UI thread.
            ExpressApplication.instance().mTopActivity?.let { topActivity ->
                topActivity.takeIf { !it.isFinishing }?.runOnUiThread {
                    Toast.makeText(topActivity, R.string.photoUploadFail, Toast.LENGTH_SHORT).show()
                }
            }
            //save to database

            getFlashAppDatabase()
                .uploadTaskDao().addItem(UploadTaskItem(
                    parcelTaskId, Gson().toJson(imagePaths), userName, parcelNo,
                    pastKeys?.joinToString {
                        // joinToString uses its default ", " separator, so past keys are stored as
                        // one string, or null when none were given.
                        it
                    }, message, taskType
                ))
            // The target screen is named by class string in this package, so renaming that
            // activity breaks the notification tap without a compile error.
            val intent = Intent()
            intent.setClassName(applicationContext.packageName
                , "com.velmebex.express.upload2.UploadFailTaskListActivity")
            // A fixed request code with FLAG_UPDATE_CURRENT means every failed task shares and
            // updates the same PendingIntent.
            val pendingIntent = PendingIntent
                .getActivity(applicationContext, 0x111, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            WorkerUtils.makeStatusNotification(
                applicationContext, userName + applicationContext.getString(R.string.photoUploadFail)
                , applicationContext.getString(R.string.clickToShow),
                userName + applicationContext.getString(R.string.photoUploadFail),
                notificationId,
                pendingIntent
            )
            Result.failure()
        } else Result.retry()
    }

    /**
     * Sends the parcel task id with all image keys in one request, and doWork reads its code 1 as
     * success.
     */
    open suspend fun updatePkgImage(parcelTaskId: String, list: ArrayList<ImageKey>): BaseResponse? {
        return Retrofit.Builder()
            .client(OKHttpWrapper.getClientInstance())
            .addConverterFactory(GsonConverterFactory.create())
            .baseUrl(fetchCallUrl())
            .build()
            .create(ParcelService::class.java)
            .updateImage(
                UpImageData(parcelTaskId, list)
            ).awaitFlashResponse()
    }
}
