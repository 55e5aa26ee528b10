/*
 * Handles DownloadManager broadcasts for the APK queued by DownloadHelper. On completion, it
 * checks that the APK file exists, that the broadcast carries the stored id and that this app is
 * in front, and then it shows a HintDialog over the top activity. The dialog's left button calls
 * toInstallApp, which opens the package installer on the file. A click on the download
 * notification opens the system downloads list instead. getApkInfo reads the version name and
 * package name from an APK file without installing it.
 */
package com.velmebex.express.down

import android.app.Activity
import android.app.ActivityManager
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.widget.Toast
import androidx.core.content.FileProvider
import com.velmebex.core.app.ExpressApplication
import com.velmebex.core.util.prefs.PrefsUtils
import com.velmebex.express.courier.R
import com.velmebex.express.login.data.FileApkInfo
import com.velmebex.widget.dialog.HintDialog
import java.io.File

class DownloadReceiver : BroadcastReceiver() {

    companion object {
        /**
         * Returns null when PackageManager cannot parse the archive; the !! throw if
         * applicationInfo or versionName is null.
         */
        fun getApkInfo(absPath: String): FileApkInfo? {
            val pm = ExpressApplication.instance().packageManager
            val pkgInfo = pm.getPackageArchiveInfo(absPath, PackageManager.GET_ACTIVITIES)
            if (pkgInfo != null) {
                val appInfo = pkgInfo.applicationInfo!!
                // Pointing sourceDir and publicSourceDir at the file is needed to load resources
                // from an archive that is not installed.
                appInfo.sourceDir = absPath
                appInfo.publicSourceDir = absPath
                val packageName = appInfo.packageName
                val version = pkgInfo.versionName!!
                return FileApkInfo(version, packageName)
            }
            return null
        }

        fun toInstallApp() {
            // Without mounted external storage, only a toast is shown.
            if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
                val downloadFile = File(DownloadHelper.instance.getDownloadFile(), DownloadHelper.APK_FILE_NAME)

                //获取下载文件的Uri
                val fileUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // From API 24, file Uris passed in intents throw FileUriExposedException, so a
                    // content Uri is used; the authority is the package name, so a FileProvider
                    // with that authority must cover the package folder.
                    FileProvider.getUriForFile(
                        ExpressApplication.instance(),
                        ExpressApplication.instance().packageName ,
                        downloadFile
                    )
                } else {
                    Uri.fromFile(downloadFile)
                }

                //设置intent的Action属性
                val activityIntent = Intent(Intent.ACTION_VIEW).apply {
                    // NEW_TASK is required because the start comes from the application context
                    // rather than an Activity.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    setDataAndType(fileUri, "application/vnd.android.package-archive")
                    // The read grant lets the installer open the content Uri.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                ExpressApplication.instance().startActivity(activityIntent)
            } else {
                Toast.makeText(ExpressApplication.instance(),
                    "please check the status of your SD card",
                    Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        val downloadId: Long? = PrefsUtils.getAnyObject<Long>(DownloadHelper.DOWNLOAD_ID_KEY, Long::class.java)
        //只有下载完成且点击 才会去安装
        if (context == null || intent == null || downloadId == null) return
        // With no top activity, neither broadcast is handled, because the dialog needs a live
        // activity.
        if(ExpressApplication.instance().mTopActivity == null) return
        if (intent.action == DownloadManager.ACTION_DOWNLOAD_COMPLETE) {
            if (!File(DownloadHelper.instance.getDownloadFile(), DownloadHelper.APK_FILE_NAME).exists()) return
            //判断是否是自己的下载
            val completeDownId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
            // -1 is the default used when the extra is missing; any other id belongs to a
            // different download.
            if (completeDownId == -1L || completeDownId != downloadId) return
            // The dialog appears only while the first reported task's top activity belongs to this
            // package.
            if (getForegroundActivity() != ExpressApplication.instance().packageName) return
            showInstallDialog(ExpressApplication.instance().mTopActivity!!)
        } else if (intent.action == DownloadManager.ACTION_NOTIFICATION_CLICKED) {
            val mDownloadManager = Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)
            mDownloadManager.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            ExpressApplication.instance().startActivity(mDownloadManager)
        }

    }

    /**
     * leftClick starts the install, and rightClick has an empty body.
     */
    private fun showInstallDialog(activity: Activity) {
        val mHintDialog = HintDialog(activity)
        mHintDialog.setMessage(activity.resources.getString(R.string.hintInstall))
        mHintDialog.setButtonMessage(activity.resources.getString(R.string.installRightNow),
                activity.resources.getString(R.string.installAfter))
        mHintDialog.setListener(InstallClickListener())
        mHintDialog.show()
    }

    private class InstallClickListener : HintDialog.ButtonClickListener {
        override fun leftClick() {
            DownloadReceiver.toInstallApp()
        }

        override fun rightClick() {
        }

    }

    /**
     * Gives the package of the top activity of the first task that getRunningTasks(1) reports, or
     * null when that call returns null.
     */
    fun getForegroundActivity(): String? {
        val mActivityManager = ExpressApplication.instance().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val rti = mActivityManager.getRunningTasks(1) ?:return null
        val runningTasks = mActivityManager.getRunningTasks(1)
        return runningTasks?.get(0)?.topActivity?.packageName
    }
}
