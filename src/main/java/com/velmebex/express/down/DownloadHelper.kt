/*
 * Starts an APK download through the system DownloadManager and keeps the task id in preferences
 * so that later calls can find it. downLoadKitApp removes the previously stored task, empties the
 * app's external "package" folder, queues a request for flash_kit.apk in that folder, then saves
 * the new id under DOWNLOAD_ID_KEY. getDownloadFile resolves that folder and creates it if needed.
 * DownloadReceiver reads the same key and path to match the completion broadcast and to install
 * the file.
 */
package com.velmebex.express.down

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Build
import com.velmebex.core.app.ExpressApplication
import com.velmebex.core.util.prefs.PrefsUtils
import com.velmebex.express.courier.R
import java.io.File

class DownloadHelper private constructor() {

    /**
     * Cancels the task whose id the last downLoadKitApp call saved; with no saved id nothing
     * happens.
     */
    fun clearDownloadTask() {
        val downloadManager = ExpressApplication.instance().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val downloadId: Long? = PrefsUtils.getAnyObject<Long>(DOWNLOAD_ID_KEY, Long::class.java)
        if (downloadId != null) {
            downloadManager.remove(downloadId)
        }
    }

    //开始下载
    fun downLoadKitApp(downloadUrl: String, versionName: String) {
        //如果正在下载 有关闭  当前版本
        val downloadManager = ExpressApplication.instance().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        //获取轮询DownloadId
        val downloadId: Long? = PrefsUtils.getAnyObject<Long>(DOWNLOAD_ID_KEY, Long::class.java)
        // Removing the old task first keeps a single download in flight, so the id saved below
        // then names the newest request.
        if (downloadId != null) {
            downloadManager.remove(downloadId)
        }
        val request = DownloadManager.Request(Uri.parse(downloadUrl))
        //设置Notification Visible
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        // The idle and charging constraints exist only from API 24, so those calls are gated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            request.setRequiresDeviceIdle(false)
            request.setRequiresCharging(false)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.allowScanningByMediaScanner();
        }
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE or DownloadManager.Request.NETWORK_WIFI)
        request.setTitle(ExpressApplication.instance().resources.getString(R.string.newVersion) + "(" + versionName + ")")
        request.setDescription(ExpressApplication.instance().resources.getString(R.string.dowanloadText))
        request.setMimeType("application/vnd.android.package-archive")
        // The target is <externalFilesDir>/package/flash_kit.apk, the same path that
        // getDownloadFile plus APK_FILE_NAME gives the receiver.
        request.setDestinationInExternalFilesDir(ExpressApplication.instance(), DownloadHelper.PACKAGE_DIR, DownloadHelper.APK_FILE_NAME)
        request.setShowRunningNotification(true)
        val downloadFile = File(getDownloadFile())
        // Emptying the folder first leaves no earlier APK at the path that the receiver checks and
        // installs from.
        deleteRecursively(downloadFile)
        val newDownloadId = downloadManager.enqueue(request)
        // The persisted id lets DownloadReceiver match the completion broadcast and lets a later
        // call cancel this task.
        PrefsUtils.saveAnyObject(DownloadHelper.DOWNLOAD_ID_KEY, newDownloadId)
    }

    /**
     * Deletes everything inside the folder depth first but keeps the folder itself; delete
     * failures are swallowed, and a null listing skips the loop.
     */
    private fun deleteRecursively(file: File) {
        val clearFileList = file.listFiles()
        clearFileList?.forEach {
            if (it.isDirectory) {
                deleteRecursively(it)
                // Children are removed before the directory because File.delete fails on a
                // non-empty directory.
                try {
                    it.delete()
                } catch (e: Exception) {

                }
            } else if (it.exists()) {
                try {
                    it.delete()
                } catch (e: Exception) {
                }
            }
        }
    }


    fun getDownloadFile(): String {
        // The !! throws when getExternalFilesDir returns null, for example when external storage
        // is unavailable.
        val downFile = File(ExpressApplication.instance().getExternalFilesDir(PACKAGE_DIR)!!.getAbsolutePath())
        if (!downFile.exists()) {
            downFile.mkdirs() // 判断是否有该文件夹
        }
        return downFile.absolutePath
    }

    companion object {
        /**
         * The single eager instance; the private constructor allows no other.
         */
        val instance: DownloadHelper = DownloadHelper()
        const val DOWNLOAD_ID_KEY = "downloadId"
        const val APK_FILE_NAME = "flash_kit.apk"
        const val PACKAGE_DIR = "package"
    }
}
