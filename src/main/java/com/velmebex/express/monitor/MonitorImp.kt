/*
 * Supplies the app-restriction monitor with the packages allowed on the device, the conditions
 * under which monitoring is switched off, and a logout action labelled "Login". The allowed list
 * is rebuilt on every read of whiteAppList from a fixed set of prefixes, plus four messaging
 * packages that are added only when the signed-in user has a qualifying position category.
 * ignore() is checked against device type, build environment, overlay permission and the focused
 * screen. A single lazily created MonitorImp serves all callers.
 */
package com.velmebex.express.monitor

import android.content.ComponentName
import android.content.Intent
import com.velmebex.app.restrict.monitor.MonitorWorkerManager
import com.velmebex.core.app.BuildEnvType
import com.velmebex.core.app.ExpressApplication
import com.velmebex.core.util.prefs.PrefsUtils
import com.velmebex.express.user.UserDataServiceFileImpl
import com.velmebex.express.util.DeviceUtils
import com.velmebex.express.util.FloatWindowPermission
import com.velmebex.location.api.FlashTrackClient

class MonitorImp : MonitorWorkerManager() {

    companion object {

        /**
         * The instance property's getter already compiles to getInstance() on the JVM, so this
         * function must be renamed; Java code reaches it as sharedInstance().
         */
        @JvmName("sharedInstance")
        fun getInstance(): MonitorImp = instance

        /**
         * Kotlin's default lazy is synchronized, so concurrent first calls still create just one
         * MonitorImp.
         */
        val instance: MonitorImp by lazy {
            MonitorImp()
        }
    }

    override val whiteAppList: List<String>
        get() {
            // A new mutable list is built on each access, so adding the messaging packages never
            // leaks into a later read for a different user.
            val list = mutableListOf(
                "com.velmebex",
                // Google
                "com.google.android.apps",
                // Thailand -> third bank app
                // SCB
                "com.scb.phone",
                // KBANK
                "com.kasikorn.retail.mbanking.wap",
                // Krungsri
                "com.krungsri.kma",
                // uob
                "com.uob.mightyth2",
                // Bangkok Bank
                "com.bbl.mobilebanking",
                // TMB
                "com.TMBTOUCH.PRODUCTION",
                // zoom
                "us.zoom.videomeetings",
                // team viewer
                "com.teamviewer.teamviewer.market.mobile",
                // tmb Business
                "com.TMBBUSINESSTOUCH.PRD",
                // Siamcb
                "com.lenddoefl.mobile.siamcb",
                // ktb
                "ktbcs.netbank",
                // tmbme
                "com.MEbyTMB.MEmobile",
                // gsb
                "com.mobile.gsb.creditcard",
                // ghb
                "com.gov.ghb.ghball",
                // kkp
                "co.th.kiatnakin.kkauto",
                //google keyboard
                "com.google.android.inputmethod",
                // email
                "com.tencent.androidqqmail",
                // pdf
                "com.pdf.viewer",
                "com.readercompany.pdf.reader",
                "com.adobe.reader",
                "com.docsoft.pdfreader.pdfviewer",
                "com.officetool.pdfreader2018",
                "com.kdanmobile.android.pdfreader.google.pad",
                //水印
                "com.jkfantasy.gpsmapcamera"
            )
            // messaging apps are allowed only for position categories up to 5 or 7
            UserDataServiceFileImpl.instance.userInfo?.position_category_descs?.find {
                // The messaging packages are added if at least one entry qualifies. For example,
                // categories [6, 8] add nothing, while [6, 3] add all four. A missing userInfo or
                // a null list of descriptions adds nothing.
                it.position_category <= 5 || it.position_category == 7
            }?.let {
                list.add("jp.naver.line.androi")
                list.add("com.tik.mm")
                list.add("com.tencent.mm")
                list.add("com.facebook.orca")
            }
            return list

        }

    override fun ignore(): Boolean {
        // The checks run in order and the first one that fails returns true. false is returned
        // only on a flash device running an Online build that has the floating-window permission
        // and is not showing a focused login screen.
        if (!DeviceUtils.isFlashDevice())
            return true
        if (ExpressApplication.instance().mConfig.envType != BuildEnvType.Online)
            return true
        if (!FloatWindowPermission.checkFloatPermission(ExpressApplication.instance()))
            return true
        // The login case needs both a top activity that has window focus and a class name
        // containing "LoginActivity". If mTopActivity is null, the code falls through to false.
        if (ExpressApplication.instance().mTopActivity?.takeIf {
                it.hasWindowFocus() && it.componentName.className.contains("LoginActivity")
            } != null) {
            return true
        }
        return false
    }

    override fun canSkip(): Boolean {
        return true
    }

    override fun appEntry(): Pair<String, () -> Unit>? {
        // 登出
        return "Login" to {
            // clear config
            ExpressApplication.instance().mConfig.unConfig(ExpressApplication.instance())
            // 注销数据文件
            UserDataServiceFileImpl.instance.clearUserInfo()
            // clear saved app data
            PrefsUtils.saveAnyObject("app_data", "")
            // 取消闹钟
            FlashTrackClient.INSTANCE.cancelTrackAlarm()
            // 回到登录界面
            val i = Intent.makeRestartActivityTask(ComponentName(ExpressApplication.instance(), "com.velmebex.express.login.LoginActivity"))
            // The activity is started from the application context, which is not an Activity, so
            // it needs the new-task flag. The restart-task intent also replaces the current back
            // stack with the login screen.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ExpressApplication.instance().startActivity(i)
        }
    }
}
