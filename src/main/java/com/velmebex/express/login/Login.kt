/*
 * Re-validates the current session with the server and acts on the result. It can refresh the
 * stored user profile, warn about device clock drift, prompt for an app update or send the user
 * back to the login screen. reLogin is the entry point: it posts the tid and session id, merges
 * the returned fields into the cached user info, then compares server time with local time. On a
 * FlashErrorResponse the error code chooses between the update flow (hintDownloadNewLogic, which
 * may hand off to hintDownloadOldLogic or hintInstall) and logout. Every dialog is attached to the
 * application's current top activity. The shared DownloadTask.paused flag is set while an update
 * or install prompt is open and cleared when it closes, which lets reLogin skip redirecting while
 * an update is pending.
 */
package com.velmebex.express.login

import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import android.view.View
import com.velmebex.core.app.ExpressApplication
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.download.ApkUpdateCallback
import com.velmebex.core.download.DownloadTask
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.ResponseData
import com.velmebex.core.net.call.FlashErrorResponse
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.core.util.prefs.PrefsUtils
import com.velmebex.resources.R
import com.velmebex.express.core.AppConfigImp
import com.velmebex.express.core.SessionTidUtil
import com.velmebex.express.down.DownloadHelper
import com.velmebex.express.down.DownloadReceiver
import com.velmebex.express.login.data.ReLoginBody
import com.velmebex.express.login.data.ReLoginData
import com.velmebex.express.login.data.UpdateVersionInfo
import com.velmebex.express.message.MessageTokenRegister
import com.velmebex.express.user.UserDataServiceFileImpl
import com.velmebex.widget.dialog.HintDialog
import com.velmebex.widget.dialog.HintDialogView
import com.google.gson.reflect.TypeToken
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.jetbrains.anko.alert
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Single shared instance, reached through instance; the private constructor stops other code from
 * creating more.
 */
class Login private constructor() {

    companion object {

        /**
         * PrefsUtils key under which an UpdateVersionInfo is stored, holding the version name and
         * the time it was first offered.
         */
        const val APP_UPDATE_INFO = "appUpdateInfo"
        /**
         * Largest allowed gap between server and device clocks: 2 * 60 * 1000 = 120000 ms, two
         * minutes.
         */
        const val MAXIMUM_DIFFERENCE = 2 * 60 * 1000

        /**
         * Holder.INSTANCE is created on the first read of instance and reused afterwards.
         */
        val instance by lazy { Holder.INSTANCE }
    }

    private object Holder {
        val INSTANCE = Login()
    }

    /**
     * Offers an update, or does nothing when there is no top activity. canSkip decides between a
     * two-button skippable dialog and the forced single-button flow.
     */
    private fun hintDownloadNewLogic(
        downloadUrl: String,
        newVersion: String,
        messageData: String?,
        canSkip: Boolean
    ) {
        if (ExpressApplication.instance().mTopActivity != null) {
            // An APK already at flash_kit.apk is reused only when its package name and version
            // name both match this app and newVersion; a file from any other version falls through
            // to a fresh download prompt.
            val downloadFile = DownloadHelper.instance.getDownloadFile()
            val apkFile = File(downloadFile, "flash_kit.apk")
            if (apkFile.exists()) {
                val absolutePath = apkFile.absolutePath
                val apkInfo = DownloadReceiver.getApkInfo(absolutePath)
                if (apkInfo?.packageName == ExpressApplication.instance().packageName
                    && apkInfo?.versionName == newVersion
                ) {
                    hintInstall(canSkip)
                    return
                }
            }
            // When the update cannot be skipped, the single-button dialog is used, which starts
            // the download whichever way it closes.
            if(!canSkip) {
                hintDownloadOldLogic(messageData, downloadUrl)
            } else {
                val mTopActivity = ExpressApplication.instance().mTopActivity!!
                val downloadDialog = HintDialog(mTopActivity)
                downloadDialog.setMessage(messageData.orEmpty())
                // The first label goes to the left button and the second to the right; the
                // listener below ties each button to its action.
                downloadDialog.setButtonMessage(downloadDialog.context.resources.getString(R.string.downloadAfter),
                    downloadDialog.context.resources.getString(R.string.downloadRightNow)
                )
                downloadDialog.setListener(object : HintDialog.ButtonClickListener {
                    override fun leftClick() {
                        // The left button hands the URL and version to
                        // DownloadHelper.downLoadKitApp.
                        DownloadHelper.instance.downLoadKitApp(downloadUrl, newVersion)
                    }

                    override fun rightClick() {
                        // The right button clears any DownloadHelper task first, then starts a
                        // DownloadTask that writes flash_express.apk with progress reported
                        // through ApkUpdateCallback.
                        DownloadHelper.instance.clearDownloadTask()
                        DownloadTask(
                            ExpressApplication.instance().mTopActivity,
                            ApkUpdateCallback(ExpressApplication.instance().mTopActivity)
                        ).execute(downloadUrl, "flash_express.apk")
                    }
                })

                // Both dismiss and cancel reset paused, so the flag cannot stay set after the
                // dialog has gone.
                downloadDialog.setOnDismissListener(DialogInterface.OnDismissListener { DownloadTask.paused = false })
                downloadDialog.setOnCancelListener(DialogInterface.OnCancelListener { DownloadTask.paused = false })
                // Back presses and outside touches are disabled, so only the two buttons can close
                // the dialog.
                downloadDialog.setCancelable(false)
                downloadDialog.setCanceledOnTouchOutside(false)
                downloadDialog.show()
                // Set after show(); while it is true, the catch block in reLogin returns early
                // instead of redirecting to login.
                DownloadTask.paused = true
            }
        }
    }

    /**
     * Single-button update prompt that cannot be declined: confirming and cancelling both reset
     * paused and start the same DownloadTask. Nothing is shown when there is no top activity or it
     * is finishing.
     */
    private fun hintDownloadOldLogic(messageData: String?, download_url: String) {
        // Held in a var because alert's result is only assigned after the builder lambda returns,
        // and the confirm listener needs it to dismiss the dialog.
        var dialog: DialogInterface? = null
        ExpressApplication.instance().mTopActivity?.run {
            if (!isFinishing) {
                dialog = alert {
                    customView = HintDialogView(ExpressApplication.instance().mTopActivity!!).setViewText(
                        messageData.orEmpty(),
                        ExpressApplication.instance().resources.getString(R.string.knows)
                    )
                        .onConfirmClickListener {
                            dialog?.dismiss()
                            DownloadTask.paused = false
                            DownloadTask(ExpressApplication.instance().mTopActivity,
                                ApkUpdateCallback(ExpressApplication.instance().mTopActivity)).execute(
                                download_url, "flash_express.apk"
                            )
                        }
                    onCancelled {
                        DownloadTask.paused = false
                        DownloadTask(ExpressApplication.instance().mTopActivity,
                            ApkUpdateCallback(ExpressApplication.instance().mTopActivity)).execute(
                            download_url, "flash_express.apk"
                        )
                    }
                    // Set while the dialog is being built, before show(), and reset by either of
                    // the two handlers above.
                    DownloadTask.paused = true
                }.show()
            }
        }
    }

    /**
     * Offers to install an APK that has already been downloaded. The left button calls
     * DownloadReceiver.toInstallApp, and the right button has no action of its own.
     */
    private fun hintInstall(canSkip: Boolean) {
        val mTopActivity = ExpressApplication.instance().mTopActivity
        if (mTopActivity != null) {
            val installDialog = HintDialog(mTopActivity)
            installDialog.setMessage(installDialog.context.resources.getString(R.string.hintInstall))
            installDialog.setButtonMessage(installDialog.context.resources.getString(R.string.installRightNow),
                installDialog.context.resources.getString(R.string.installAfter)
            )
            installDialog.setListener(object : HintDialog.ButtonClickListener {
                override fun leftClick() {
                    DownloadReceiver.toInstallApp()
                }
                override fun rightClick() {
                }
            })
            // As in hintDownloadNewLogic, closing the dialog by any path resets paused.
            installDialog.setOnCancelListener(DialogInterface.OnCancelListener { DownloadTask.paused = false })
            installDialog.setOnDismissListener(DialogInterface.OnDismissListener { DownloadTask.paused = false })
            installDialog.setCancelable(false)
            installDialog.setCanceledOnTouchOutside(false)
            // For a forced update the right button is removed, leaving install as the only choice.
            installDialog.hintView.findViewById<View>(R.id.btn_right).visibility =
                if (canSkip) View.VISIBLE else View.GONE
            installDialog.show()
            // Paused stays true until this dialog is cancelled or dismissed.
            DownloadTask.paused = true
        }
    }

    /**
     * Logs the user out. It sends an empty messaging token to the server, waits 200 ms on the
     * calling thread, clears the config, user info and stored task list, then restarts the task on
     * LoginActivity with the extra logout=true.
     */
    internal fun toLoginPage() {
        MessageTokenRegister.sendRegistrationToServer("")
        Thread.sleep(200)
        ExpressApplication.instance().mConfig.unConfig(ExpressApplication.instance())
        UserDataServiceFileImpl.instance.clearUserInfo()
        // When mConfig is not an AppConfigImp, the key passed here is null.
        PrefsUtils.saveAnyObject((ExpressApplication.instance().mConfig as? AppConfigImp)?.getTaskListKey(), "")
        // makeRestartActivityTask clears the existing task, so earlier screens are not left on the
        // back stack. The component is looked up by class name and built from the top activity.
        ExpressApplication.instance().startActivity(Intent.makeRestartActivityTask(ExpressApplication.instance().mTopActivity?.let { ComponentName(
            it, Class.forName("com.velmebex.express.login.LoginActivity")
        ) }).apply {
            putExtra("logout", true)
        })
    }

    /**
     * Opens the system date and time settings. FLAG_ACTIVITY_NEW_TASK is needed because the
     * activity is started from the application context, not from an activity.
     */
    internal fun toStepTime() {
        with(ExpressApplication.instance()) {
            val intent = Intent(Settings.ACTION_DATE_SETTINGS)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            this.startActivity(intent)
        }
    }

    fun reLogin() {
        // Tid and session id are read once, when reLogin is called, not when the request is sent.
        val reLoginBody = ReLoginBody(SessionTidUtil.getTid(), SessionTidUtil.getSessionId())
        // Runs on the main dispatcher so dialogs can be shown directly; the network wait suspends
        // rather than blocks.
        GlobalScope.launch(Dispatchers.Main) {
            try {
                // A new Retrofit is built on every call over the shared OkHttp client. The
                // TypeToken tells awaitFlashResponse to parse ResponseData<ReLoginData?>, and
                // error responses that arrive as FlashErrorResponse are handled in the catch
                // block.
                val response = Retrofit.Builder().client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(GsonConverterFactory.create()).baseUrl(fetchCallUrl()).build()
                    .create(LoginService::class.java).reLogin(reLoginBody)
                    .awaitFlashResponse(true, true, type = object : TypeToken<ResponseData<ReLoginData?>>() {}.type)
                // Merges the response into the cached user info. If userInfo is null, apply is
                // skipped and saveUserInfo receives null. Fields follow one of four rules: plain
                // copy (a missing value becomes null), copy with the old value as fallback, copy
                // with false as default, or replace only when non-empty.
                UserDataServiceFileImpl.instance.saveUserInfo(UserDataServiceFileImpl.instance.userInfo?.apply {
                    if (response != null) {
                        version_info = response?.data?.version_info
                        tid = response?.data?.tid
                        store_id = response?.data?.store_id
                        sessionid = response?.data?.sessionid
                        // A missing van_courier becomes false rather than keeping the old value,
                        // unlike price_rule_case on the next line, which keeps it.
                        van_courier = response?.data?.van_courier ?: false
                        price_rule_case = response?.data?.price_rule_case ?: price_rule_case
                        approve_switch = response?.data?.approve_switch
                        field_punch = response?.data?.field_punch ?: field_punch
                        hub_no = response?.data?.hub_no
                        opened_qr_code_payment = response?.data?.opened_qr_code_payment ?: false
                        barea_enabled = response?.data?.barea_enabled
                        sorting_no = response?.data?.sorting_no
                        job_title = response?.data?.job_title
                        ancestry = response?.data?.ancestry
                        store_province_code = response?.data?.store_province_code
                        pick_up_store_enabled = response?.data?.pick_up_store_enabled
                        // The name and address strings are replaced only by non-empty values, so
                        // an empty or missing field in the response keeps what was stored.
                        if(!response?.data?.staff_info_name.isNullOrEmpty()) {
                            staff_info_name = response?.data?.staff_info_name
                        }
                        if(!response?.data?.country_code.isNullOrEmpty()) {
                            country_code = response?.data?.country_code!!
                        }
                        if(!response?.data?.country_name.isNullOrEmpty()) {
                            country_name = response?.data?.country_name!!
                        }
                        if(!response?.data?.province_code.isNullOrEmpty()) {
                            province_code = response?.data?.province_code!!
                        }
                        if(!response?.data?.province_name.isNullOrEmpty()) {
                            province_name = response?.data?.province_name!!
                        }
                        if(!response?.data?.district_name.isNullOrEmpty()) {
                            district_name = response?.data?.district_name!!
                        }
                        if(!response?.data?.postal_code.isNullOrEmpty()) {
                            postal_code = response?.data?.postal_code!!
                        }
                        if(!response?.data?.detail_address.isNullOrEmpty()) {
                            detail_address = response?.data?.detail_address!!
                        }
                        if(!response?.data?.district_code.isNullOrEmpty()) {
                            district_code = response?.data?.district_code!!
                        }
                        scanning_sorting = response?.data?.scanning_sorting ?: scanning_sorting
                        inventory_enabled = response?.data?.inventory_enabled
                        pickup_warehouse_enable = response?.data?.pickup_warehouse_enable
                        delivery_scan_allowed = response?.data?.delivery_scan_allowed
                        scan_check_before_delivery_enable = response?.data?.scan_check_before_delivery_enable ?: false
                        hub_enabled = response?.data?.hub_enabled ?: false
                        vip_drop_off_enabled = response?.data?.vip_drop_off_enabled ?: false
                        ipc_display_enabled = response?.data?.ipc_display_enabled ?: false
                        company_address_part1 = response?.data?.company_address_part1
                        company_address_part2 = response?.data?.company_address_part2
                        zone = response?.data?.zone
                        system_location_enabled = response?.data?.system_location_enabled
                    }
                })
                // Stores the server time as lastServiceTime. If current_time is null, the
                // coroutine ends here and the clock check is skipped.
                response?.data?.current_time?.let {
                    (ExpressApplication.instance().mConfig as? AppConfigImp)?.lastServiceTime = response?.data?.current_time
                } ?: return@launch
                val time = response?.data?.current_time?.toDouble() ?: return@launch
                // Server time (seconds) compared with local time (milliseconds)
                if (Math.abs(time * 1000 - System.currentTimeMillis()) > MAXIMUM_DIFFERENCE) {
                    // Example: server time 1000 s becomes 1,000,000 ms. With a local clock of
                    // 1,150,000 ms the gap is 150,000 ms, above 120,000, so the warning dialog is
                    // shown.
                    var dialog: DialogInterface? = null
                    with(ExpressApplication.instance()) {
                        mTopActivity?.run {
                            if (!isFinishing) {
                                dialog = alert {
                                    customView = HintDialogView(ExpressApplication.instance().mTopActivity!!).setViewText(
                                        this@with.resources.getString(R.string.timeError),
                                        this@with.resources.getString(R.string.knows)
                                    ).onConfirmClickListener {
                                        // Logs out first, then opens the date settings so the user
                                        // can correct the clock before signing in again.
                                        toLoginPage()
                                        toStepTime()
                                        dialog?.dismiss()
                                    }
                                    onCancelled {
                                        toLoginPage()
                                        toStepTime()
                                    }
                                }.show()
                            }
                        }
                    }
                }
            } catch (e: FlashErrorResponse) {
                if (DownloadTask.paused || DownloadTask.downloading) {//如果正在下载中，就不在跳转到登陆页面了。
                    return@launch
                }
                // The error body is cast to the same ResponseData<ReLoginData?> type used for a
                // successful response.
                with(e.errorResponse as ResponseData<ReLoginData?>) {
                    // Codes 100102, 100101 and 100103 run the update flow, 100111 shows the server
                    // message before logging out, and any other code logs out at once.
                    when (code) {
                        //有新版本时
                        100102, 100101, 100103 -> {
                            // Becomes canSkip for hintDownloadNewLogic: true leaves the update
                            // skippable, false forces it.
                            var resume = true
                            val lastUpdateInfo = PrefsUtils.getAnyObject(APP_UPDATE_INFO, UpdateVersionInfo::class.java)
                            // data and version_info must both be present; the !! operators throw
                            // otherwise.
                            val appInfo = data!!.version_info!!
                            // With a positive time_interval, a version that differs from the
                            // stored one starts a new grace period (null here) and is skippable;
                            // the same version reuses the stored record. A time_interval of zero
                            // or less always forces the update.
                            val needShowOldDialog = if(appInfo.time_interval > 0) {
                                if(lastUpdateInfo?.versionName != data?.version_info?.version) {
                                    resume = true
                                    null
                                } else {
                                    lastUpdateInfo
                                }
                            } else {
                                resume = false
                                lastUpdateInfo
                            }
                            if(needShowOldDialog == null) {
                                // A new record is saved with the current time, either for a
                                // version seen for the first time or when nothing was stored yet.
                                PrefsUtils.saveAnyObject(APP_UPDATE_INFO, UpdateVersionInfo(appInfo.version, System.currentTimeMillis()))
                            } else {
                                // time_interval is given in hours
                                if(System.currentTimeMillis() > (needShowOldDialog!!.firstHintTime + (appInfo.time_interval)*60*60*1000)) {
                                    // Example: time_interval 24 with firstHintTime T. At T+25h the
                                    // current time exceeds T+24h, so the grace period is over and
                                    // the update becomes forced.
                                    resume = false
                                }
                            }
                            // message is the server's error message, shown as the dialog text.
                            hintDownloadNewLogic(appInfo.download_url, appInfo.version, message, resume)
                        }
                        100111 -> {
                            // Shows the server message with a single button. Confirming or
                            // cancelling both log out, and no dialog appears if there is no top
                            // activity or it is finishing.
                            ExpressApplication.instance().mTopActivity?.run {
                                if (!isFinishing) {
                                    alert {
                                        customView =
                                            HintDialogView(ExpressApplication.instance().mTopActivity!!).setViewText(
                                                this@with.message,
                                                ExpressApplication.instance().resources.getString(R.string.knows)
                                            ).onConfirmClickListener {
                                                toLoginPage()
                                            }
                                        onCancelled {
                                            toLoginPage()
                                        }
                                    }.show()
                                }
                            }
                        }
                        else -> toLoginPage()
                    }
                }
            }
        }
    }
}
