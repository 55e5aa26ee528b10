/*
 * Collects the details of a parcel photo upload through a builder and packs them into WorkManager
 * input data. It then starts one unique upload job per work name. build must follow
 * setWorkUniqueName. enqueue then starts the work and posts a status notification whose id is also
 * stored in the job's input.
 */
package com.velmebex.express.workers

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkContinuation
import androidx.work.WorkManager
import com.velmebex.express.courier.R
import com.google.gson.Gson
import java.util.Random

class UploadTask private constructor(private val mContinuation: WorkContinuation, private val notificationId: Int) {
    fun enqueue(context: Context) {
        // The work is enqueued before the notification is posted, so the notification appears even
        // while the network constraint holds the job back.
        mContinuation.enqueue()
        WorkerUtils.makeStatusNotification(
                context,
                context.resources.getString(R.string.newPhotoUploadTitle),
                context.resources.getString(R.string.netWorkAvilableUpload),
                context.resources.getString(R.string.newPhotoUploadContent), notificationId)
    }

    class Builder {
        /**
         * lateinit means build throws if setWorkUniqueName was never called.
         */
        private lateinit var mWorkName: String
        private var parcelUser: String? = null
        private var parcelNo: String? = null
        private var images: Array<ImageType> = arrayOf()
        private var taskType = 0
        private var pastObjectKeys: Array<String> = arrayOf()
        fun setWorkUniqueName(workName: String): Builder {
            mWorkName = workName
            return this
        }

        fun setTaskType(type: Int): Builder {
            taskType = type
            return this
        }

        fun setTaskInfo(parcelNo: String, parcelUser: String): Builder {
            this.parcelNo = parcelNo
            this.parcelUser = parcelUser
            return this
        }

        fun setImages(vararg images: ImageType): Builder {
            // Repeated calls append rather than replace, and duplicates are kept; setPastObjectKey
            // behaves the same way.
            this.images = this.images.plus(images)
            return this
        }

        fun setPastObjectKey(vararg objectKeys: String): Builder {
            pastObjectKeys = pastObjectKeys.plus(objectKeys)
            return this
        }

fun build(): UploadTask {
            // The value falls in 0 to Int.MAX_VALUE - 1, so it can be 0. In that case
            // makeStatusNotification picks its own random id, which then differs from the id
            // stored in the input data.
            val notificationId = Random().nextInt(Int.MAX_VALUE)
            // Task type 1 picks TakePhotoUploadWorker; every other value, including the default 0,
            // picks UploadWorker.
            val request = (if (taskType == 1) OneTimeWorkRequest.Builder(TakePhotoUploadWorker::class.java) else OneTimeWorkRequest.Builder(UploadWorker::class.java))
            val workManager = WorkManager.getInstance()!!
            // Each ImageType is stored as a JSON string because Data holds only primitive values
            // and arrays. parcelUser and parcelNo stay null if setTaskInfo was not called. REPLACE
            // drops any unfinished job under the same name.
            val continuation = workManager.beginUniqueWork(
                    mWorkName, ExistingWorkPolicy.REPLACE, request.setInputData(Data.Builder()
                    .putStringArray("key_task_past_key", pastObjectKeys)
                    .putString("key_parcel_task_id", mWorkName)
                    .putStringArray("key_image_path", images.map { path -> Gson().toJson(path) }.toTypedArray())
                    .putString("key_task_userName", parcelUser)
                    .putString("key_task_parcel_no", parcelNo).putInt("key_notification_id", notificationId).build()
            ).setConstraints(Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED).build()).build())
            return UploadTask(continuation, notificationId)
        }
    }
}
