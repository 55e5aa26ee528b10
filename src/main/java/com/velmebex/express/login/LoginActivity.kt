/*
 * Hosts the login screen by mounting LoginFragment as its root fragment and, on creation,
 * preparing the app. It checks location settings, fetches the remote resource configuration in the
 * background, and forwards straight to ExpressActivity when stored user info exists. The resource
 * fetch saves the new version and download URL in prefs, so the next launch asks from the newer
 * version. A failure with one server code still refreshes the local database when it is empty.
 * Location results return through onActivityResult under the request code used in onCreate, and
 * pausing starts the monitor.
 */
package com.velmebex.express.login

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import com.velmebex.app.env.isTrainingApp
import com.velmebex.core.app.ExpressApplication
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.fragment.BaseTabFragment
import com.velmebex.location.LocationHelper
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.call.FlashErrorResponse
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.core.util.prefs.PrefsUtils
import com.velmebex.express.configuration.ConfigurationReader
import com.velmebex.express.configuration.ConfigurationService
import com.velmebex.express.core.getFlashAppDatabase
import com.velmebex.express.courier.R
import com.velmebex.express.main.CourierShellActivity
import com.velmebex.express.main.ExpressActivity
import com.velmebex.express.message.MessageTokenRegister
import com.velmebex.express.monitor.MonitorImp
import com.velmebex.express.static_resource_lib.StaticResourceProvider.getFlashStaticResourceDatabase
import com.velmebex.express.user.UserDataServiceFileImpl
import com.velmebex.express.util.MiscUtils
import com.velmebex.express.util.ShortcutUtil
import com.velmebex.express.util.appendLine
import com.velmebex.express.util.isWhiteList
import com.google.firebase.iid.FirebaseInstanceId
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.io.File
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class LoginActivity : CourierShellActivity() {
    override fun setRootFragment(): BaseTabFragment {
        return LoginFragment()
    }

    /**
     * Asks the server for resources newer than the stored "resversion" (0 when nothing is stored,
     * as on a first launch) and downloads them only on response code 1. Version and URL are saved
     * only after the download succeeds, so a failed download is retried from the old version next
     * time.
     */
    private fun getResource() {
        val resVersion = PrefsUtils.getCustomAppProfile("resversion")
        // Runs on GlobalScope, so the request is not cancelled when this activity finishes.
        GlobalScope.launch {
            try {
                val dataTemp = Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build()
                    .create(ConfigurationService::class.java).getResource(if(resVersion.isNotEmpty()) resVersion.toInt() else 0)
                    .awaitFlashResponse(toastOnError = false)
                if (dataTemp != null && dataTemp.code == 1) {
                    var resData = dataTemp.data
                    resData.run {
                        if (ConfigurationReader.instance().downloadConfigFile(resData.download_url)) {
                            PrefsUtils.addCustomAppProfile("resversion",resData.resversion.toString())
                            PrefsUtils.addCustomAppProfile("resource_url",resData.download_url.toString())
                            ConfigurationReader.instance().updateConfig()
                            ConfigurationReader.instance().refreshDb()
                        }
                    }
                }
            }catch (e: FlashErrorResponse){
                // With server error code 100121 nothing is downloaded, but the database is still
                // refreshed if either the postcode table or the config item table is empty. Other
                // FlashErrorResponse codes are dropped here, and exceptions of other types are not
                // caught.
                if(e.errorResponse.code == 100121 && (getFlashAppDatabase().speedPostcodeDao().queryItemCount() == 0L || getFlashStaticResourceDatabase().configItemDao().queryItem() == 0L)){
                    ConfigurationReader.instance().refreshDb()
                }
            }
        }
    }
    /**
     * Appends only the packages in this fixed list that isWhiteList does not already report, so
     * repeated runs add no duplicates.
     */
    private fun writeWhitePkg(){
        val pkgList = ArrayList<String>().apply {
            add("com.google.android.gm")
            add("com.google.android.apps.maps")
            add("com.google.android.gms")
            add("com.google.android.gsf")
            add("com.velmebex.express")
            add("com.velmebex.backyard")
        }
        pkgList.forEach {
            if(!isWhiteList(it)){
                appendLine(it)
            }
        }

    }
    /**
     * Re-runs the location check with the same request code 273 used in onCreate whenever that
     * request returns, whatever its result code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
            if (requestCode == 273)
                LocationHelper().locationParamCheck(this, 273)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The package list is written only on one device brand and model, off the main thread.
        if (Build.BRAND == "qcom" && Build.MODEL == "Neolix 1-C-I") {
            GlobalScope.launch() {
                writeWhitePkg()
            }
        }
        // logout is null when the intent has no extras, and null counts the same as false below.
        val logout = intent?.extras?.getBoolean("logout", false)
        // When this activity is not the root of its task and no logout flag was passed, it closes
        // at once and skips all setup below.
        if(!this.isTaskRoot && (logout==null || !logout)){
            finish()
            return
        }

        MiscUtils.clearSignerImage()
        LocationHelper().locationParamCheck(this,273)
        getResource()
        // Stored user info opens the main screen, sends the messaging token if one is already
        // available, and finishes this activity. The shortcut check below still runs in this call.
        if (UserDataServiceFileImpl.getInstance().userInfo != null) {
            startActivity(Intent(this, ExpressActivity::class.java))
            FirebaseInstanceId.getInstance().token?.let {
                MessageTokenRegister.sendRegistrationToServer(it)
                Log.e("okh","登录成功发送token")
            }
            finish()
        }
        // The shortcut is created only while no file exists at this path.
        val filePath = ExpressApplication.instance().filesDir.absolutePath+ "shortcut"
        if (!File(filePath).exists()) {
            ShortcutUtil.createShortCut(this, if(isTrainingApp()) R.mipmap.training else R.mipmap.app_icon, R.string.app_name)
        }
    }

    /**
     * Starts the monitor on every pause, including when the activity finishes after forwarding to
     * ExpressActivity.
     */
    override fun onPause() {
        super.onPause()
        MonitorImp.getInstance().startMonitor(ExpressApplication.instance())
    }
}
