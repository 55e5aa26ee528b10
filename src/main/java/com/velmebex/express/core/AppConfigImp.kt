/*
 * Sets up the app's process-wide services and networking, and reacts when the app comes back to
 * the foreground. config installs the OkHttp chain. An application interceptor stamps session,
 * store, device, location and User-Agent headers and applies a per-URL cache policy. When a call
 * fails with an IOException and the request supports offline mode, that interceptor serializes an
 * offline copy for OfflineRetryWorker. A network interceptor then rewrites the response
 * Cache-Control to the same policy, so cached answers live for the chosen age. onAppToFront
 * records the return time, checks attendance after an eight-hour gap, logs in again and refreshes
 * restriction and courier settings; kronosClock can only be read after config has run.
 */
package com.velmebex.express.core

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import com.velmebex.core.app.AppConfig
import com.velmebex.core.app.BuildEnvType
import com.velmebex.core.app.ExpressApplication
import com.velmebex.core.app.ExpressConfigHelper
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.device.DeviceInfo
import com.velmebex.core.download.DownloadTask
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.RequestIO
import com.velmebex.core.net.SpecifiedNetHandler
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.core.net.supportOffline
import com.velmebex.core.util.device.DeviceUtils
import com.velmebex.core.util.locale.LocaleUtils
import com.velmebex.core.util.prefs.PrefsUtils
import com.velmebex.resources.R
import com.velmebex.express.attendance.AttendanceService
import com.velmebex.express.attendance.StartWork
import com.velmebex.express.configuration.ConfigurationReader
import com.velmebex.express.configuration.ConfigurationService
import com.velmebex.express.helper.DeliveryHelper
import com.velmebex.express.location.data.NowLocation
import com.velmebex.express.log.ClientLog
import com.velmebex.express.lostscan.CancelParcelHandler
import com.velmebex.express.lostscan.LostScanHandler
import com.velmebex.express.log.FileLoggingTree
import com.velmebex.express.login.Login
import com.velmebex.express.login.data.WatermarkUserData
import com.velmebex.express.message.Foreground
import com.velmebex.express.monitor.MonitorImp
import com.velmebex.express.permission.PermissionStatusChecker
import com.velmebex.express.prism_dao_lib.PrismUtil
import com.velmebex.express.returnparcel.ReturnParcelHandler
import com.velmebex.express.task.data.TaskListResponseData
import com.velmebex.express.user.UserDataInterface
import com.velmebex.express.user.UserDataServiceFileImpl
import com.velmebex.express.util.LocationSwitchChecker
import com.velmebex.express.workers.OfflineRetryWorker
import com.velmebex.analytics2.Analytics
import com.velmebex.express.watermark_lib.Watermark
import com.velmebex.location.api.FlashTrackClient
import com.flurry.android.FlurryAgent
import com.google.firebase.FirebaseApp
import com.lyft.kronos.AndroidClockFactory
import com.lyft.kronos.KronosClock
import com.lyft.kronos.SyncListener
import com.tencent.bugly.crashreport.CrashReport
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import me.yokeyword.fragmentation.Fragmentation
import me.yokeyword.fragmentation.SupportActivity
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import org.jetbrains.anko.doAsync
import retrofit2.Retrofit
import timber.log.Timber

/**
 * Implements AppConfig; its state (cached task list, NTP clock, saved crash handler) is filled in
 * by config, and unConfig clears part of it.
 */
class AppConfigImp : AppConfig {
    /**
     * When set, its session id wins over the stored user's in the header interceptor; otherwise
     * the file-backed user info supplies it.
     */
    private var mRemoteUserDataService: UserDataInterface? = null // 远程登录返回的用户信息

    /**
     * Holds the default handler that existed before config installed its own, so the wrapper can
     * pass crashes on to it after flagging camera crashes.
     */
    var defaultUncaughtExceptionHandler: Thread.UncaughtExceptionHandler? = null

    /**
     * Assigned only in config; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var kronosClock: KronosClock
    /**
     * Home page task list cache, read from prefs under getTaskListKey() during config and dropped
     * in unConfig.
     */
    var mAppData: TaskListResponseData? = null
    var lastServiceTime: Double? = null
    /**
     * Returned as-is by specifiedCodeHandlers, so the three handlers are built once per instance
     * and shared across calls.
     */
    var specifiedNetHandlers: List<SpecifiedNetHandler> = listOf(LostScanHandler(), CancelParcelHandler(), ReturnParcelHandler())

    /**
     * Only the in-memory task list cache is cleared; the prefs copy and the installed interceptors
     * stay.
     */
    override fun unConfig(app: Application) {
        mAppData = null
    }

    override val envType: BuildEnvType
        get() = BuildEnvType.values()[0]

    companion object {
        const val LAST_TIME = "lastTime"
        const val IS_OVER_EIGHT = "isOverEight"
        /**
         * 3,600,000 ms per hour times 8 gives 28,800,000 ms, the gap that onAppToFront compares
         * against.
         */
        const val internal_time = 3600_000 * 8

        /**
         * Shared across instances; the hint is shown only if other code has set this, since the
         * call site is null-safe.
         */
        var startWork: StartWork? = null
    }

    /**
     * With no logged-in user the template renders the null id, so the key becomes "null_app_data"
     * and all logged-out sessions share one entry.
     */
    fun getTaskListKey(): String {
        return "${UserDataServiceFileImpl.instance.getUserInfo()?.staff_info_id}_app_data"//app刷流水任务列表缓存key
    }

    /**
     * Runs each time the app returns to the foreground; the timestamp is written before the login
     * check, so even logged-out returns reset the gap.
     */
    override fun onAppToFront(activity: Activity?) {
        val currentTime = System.currentTimeMillis()
        var lastTime: Long? = PrefsUtils.getAnyObject("111", Long::class.java)
        PrefsUtils.saveAnyObject("111", currentTime)
        // Yields null on the first run, when no time is stored; a last time 9 h ago gives
        // 32,400,000 > 28,800,000, so the result is true.
        val isOverEight = if (lastTime != null) (System.currentTimeMillis() - lastTime > internal_time) else null
        // Only a known result is stored; null leaves the earlier IS_OVER_EIGHT value as it was.
        isOverEight?.let { PrefsUtils.saveAnyObject(IS_OVER_EIGHT, isOverEight) }
        // Everything below needs a logged-in user; without one, only the timestamp bookkeeping
        // above happens.
        if (UserDataServiceFileImpl.instance.getUserInfo() == null) return
        // Both null (no earlier timestamp) and true pass, so the attendance check runs on first
        // use and after any gap over eight hours, but not after a shorter one.
        if (isOverEight != false) {
            // Runs on the main dispatcher, so the awaited call must suspend rather than block, and
            // the hint can touch UI directly.
            GlobalScope.launch(Dispatchers.Main) {
                // A fresh Retrofit instance over the shared OkHttp client, so the interceptors
                // installed in config also stamp this request.
                val bt = Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build()
                    .create(AttendanceService::class.java)
                    .attendanceStatus(13.45, 100.31, clientid = DeviceInfo.getInstance().clientId)
                // A null result leaves the safe calls below to skip the hint.
                val data = bt.awaitFlashResponse()
                // The hint appears only when the server reports click_in equal to 1.
                if (data?.data != null && data?.data!!.click_in == 1)
                    startWork?.showStartWorkHint()
            }
        }
        // Starts right after the attendance coroutine is launched, without waiting for it.
        Login.instance.reLogin()
        // No dispatcher is given, so GlobalScope uses Dispatchers.Default; the two requests run
        // one after the other in this coroutine.
        GlobalScope.launch() {
            val restrictRule = Retrofit.Builder()
                .client(OKHttpWrapper.getClientInstance())
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .baseUrl(fetchCallUrl())
                .build()
                .create(ConfigurationService::class.java)
                .getRestrictRule()
            val restrictRuleResponse = restrictRule.awaitFlashResponse()
            // Only a response with code 1 overwrites the stored rule; failures keep the previous
            // value.
            if (restrictRuleResponse != null && restrictRuleResponse.code == 1) {
                // Stored as a custom app profile, unlike the courier config below, which goes
                // through saveAnyObject.
                PrefsUtils.addCustomAppProfile("restrict_rule", restrictRuleResponse.data)
            }
            val courierConfig = Retrofit.Builder()
                .client(OKHttpWrapper.getClientInstance())
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .baseUrl(fetchCallUrl())
                .build()
                .create(ConfigurationService::class.java)
                .getCourierConfig()
            val courierConfigResponse = courierConfig.awaitFlashResponse()
            if (courierConfigResponse != null && courierConfigResponse.code == 1) {
                PrefsUtils.saveAnyObject("courier_config", courierConfigResponse.data)
            }
        }
        // Monitoring is started here on every foreground return as well as once in config.
        MonitorImp.instance.startMonitor(ExpressApplication.instance())
        // Logs device, app version, user, location switch and permission state on each return to
        // the foreground.
        Timber.i(
            "name:KIT_" + DeviceUtils.getVersion() + ";os:Android_" + Build.VERSION.RELEASE + ";device:" + Build.MODEL + ";" + "|" +
                    "clientid: " + DeviceInfo.getInstance().clientId + "|" +
                    "user: " + UserDataServiceFileImpl.instance.getUserInfo()?.staff_info_id + "|" +
                    "location setting " + LocationSwitchChecker.isLocationEnabled(
                ExpressApplication.instance()
            ) + "|" +
                    "app permission list: " + PermissionStatusChecker.getAppPermissionStatus(
                ExpressApplication.instance()
            )
        )
    }

    /**
     * Defers to the interface's default behaviour before logging.
     */
    override fun onAppToBackend(activity: Activity?) {
        super.onAppToBackend(activity)
        Timber.i("app to background $activity")
    }

    /**
     * Both branches take the server mode from ExpressApplication; only the host family, native or
     * web, differs.
     */
    override fun getAppHostUrl(nativeServer: Boolean, urlType: String): String {
        if (nativeServer) {
            return BaseURL.nativeHostUrl(ExpressApplication.getServerMode(), urlType)
        } else {
            return BaseURL.webHostUrl(ExpressApplication.getServerMode(), urlType)
        }
    }

    /**
     * Runs once at startup; the interceptors built here rely on getCacheControl and
     * getPhoneNumber, and kronosClock must be set here before anything reads it.
     */
    override fun config(app: Application) {
        // The config update and the one-time db refresh run off the main thread; the later steps
        // here do not wait for them.
        doAsync {
            ConfigurationReader.instance().updateConfig()
            //数据库尚未标记为已刷新时，刷新一次db
            if (TextUtils.isEmpty(PrefsUtils.getCustomAppProfile("db_refreshed")))
                // Runs only while the "db_refreshed" profile is empty, so once it holds any value,
                // startup skips the refresh.
                ConfigurationReader.instance().refreshDb()
        }

        //firbase
        FirebaseApp.initializeApp(app)
        //fresco 初始化
        com.facebook.drawee.backends.pipeline.Fresco.initialize(app)
        Foreground.init(app);
        val logging = HttpLoggingInterceptor()
        val nearlyCommonInterceptor = GzipRequestInterceptor()
        // Bodies are logged in every environment except Online, where HTTP logging is off.
        logging.level = if (envType != BuildEnvType.Online) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
        // Interceptors are added in order: gzip, then the header interceptor, then logging; the
        // network interceptor comes after them.
        ExpressConfigHelper.init(app).withApiHost(getAppHostUrl())
            .withLoaderDelayed(1000)
            .withInterceptor(nearlyCommonInterceptor)
            .withInterceptor(object : Interceptor {
                // Rewrites every outgoing request with identity, device and location headers, and
                // queues an offline copy when the call fails with an IOException.
                override fun intercept(chain: Interceptor.Chain): Response {
                    val addSessionId: String?
                    if (mRemoteUserDataService != null) {
                        val remoteUserData =
                            mRemoteUserDataService?.getRemoteUserData()
                        addSessionId = remoteUserData?.sessionid
                    } else {
                        // Falls back to the stored user's session when no remote user service is
                        // set.
                        addSessionId = UserDataServiceFileImpl.instance.getUserInfo()?.sessionid
                    }

                    val storeId =
                        UserDataServiceFileImpl.instance.getUserInfo()?.store_id

                    // Last known location saved in prefs; when it is absent, the three location
                    // headers go out empty.
                    val deviceLocation =
                        PrefsUtils.getAnyObject("location", NowLocation::class.java)
                    val oldRequest = chain.request()
                    val newRequestBuilder = oldRequest.newBuilder()
                    if (!TextUtils.isEmpty(addSessionId)) {
                        newRequestBuilder.addHeader(
                            "X-FLE-SESSION-ID",
                            addSessionId
                        )
                    }
                    // The store header is added only when the user has a store id.
                    if (storeId != null) {
                        newRequestBuilder.addHeader(
                            "X-Store-ID",
                            storeId
                        )
                    }
                    //还原缓存策略
                    val cacheControl = getCacheControl(oldRequest)

                    // A User-Agent containing "offline" marks a request built for offline replay,
                    // so it is left intact; every other request gets the online agent.
                    val oldUserAgentHeader = oldRequest.header("User-Agent")
                    val isOffline = oldUserAgentHeader?.contains("offline") ?: false
                    if (!isOffline) {
                        newRequestBuilder.removeHeader("User-Agent")
                        // Carries the language tag and the phone number, which is "" when
                        // permission is missing.
                        val appVersion =
                            "name:KIT_" + com.velmebex.core.util.device.DeviceUtils.getVersion() +
                                    ";os:Android_" + Build.VERSION.RELEASE + ";device:" + Build.MODEL +
                                    ";language:" + LocaleUtils.localeToBcp47Language(Locale.getDefault()) +
                                    ";mode:online" +
                                    ";phone:" + getPhoneNumber(app)
                        newRequestBuilder.addHeader(
                            "User-Agent",
                            appVersion
                        )
                    }
                    // The request cache policy comes from getCacheControl: FORCE_NETWORK bypasses
                    // the cache, while a max-age allows a stored response up to that age.
                    newRequestBuilder.cacheControl(cacheControl)

                    val newRequest =
                        newRequestBuilder.addHeader(
                            "Accept-Language",
                            LocaleUtils.localeToBcp47Language(
                                Locale.getDefault()
                            )
                        )
                            .addHeader(
                                "X-Device-Lng",
                                deviceLocation?.mLongitude ?: ""
                            )//当前登陆用户位置数据
                            .addHeader(
                                "X-Device-Lat",
                                deviceLocation?.mLatitude ?: ""
                            )//当前登陆用户位置数据
                            .addHeader(
                                "X-Device-Location-At",
                                deviceLocation?.mLocationTime ?: ""
                            )//当前登陆用户位置数据
                            .addHeader("X-Version", DeviceUtils.getVersion())//应用版本号
                            .addHeader("By-Platform", "RB_KIT")//平台
                            .addHeader(
                                "X-DEVICE-ID",
                                DeviceInfo.getInstance().clientId
                            )
                            .addHeader("X-FLE-EQUIPMENT-TYPE", "kit")
                            .build()

                    try {
                        // Only this call is inside the try; failures while building the request
                        // above propagate directly.
                        return chain.proceed(newRequest)
                    } catch (e: IOException) {
                        //如果返回异常,信息交给manager,保存本地生成一个任务,然后等待机会执行
                        if (newRequest.supportOffline()) {
                            // Rebuilds from the untouched original request rather than newRequest,
                            // so the online User-Agent and cache policy are not carried over.
                            val oldRequest2 = chain.request()
                            val newRequestBuilder2 = oldRequest2.newBuilder()

                            if (!TextUtils.isEmpty(addSessionId)) {
                                newRequestBuilder2.addHeader(
                                    "X-FLE-SESSION-ID",
                                    addSessionId
                                )
                            }
                            if (storeId != null) {
                                newRequestBuilder2.addHeader(
                                    "X-Store-ID",
                                    storeId
                                )
                            }

                            // The offline copy forces no-cache and adds X-Device-Offline true plus
                            // a User-Agent with mode:offline, which the check near the top of this
                            // interceptor recognises if the request passes through again.
                            val offlineRequest =
                                newRequestBuilder2.addHeader(
                                    "Cache-Control",
                                    "no-cache"
                                )
                                    .addHeader(
                                        "Accept-Language",
                                        LocaleUtils.localeToBcp47Language(
                                            Locale.getDefault()
                                        )
                                    )
                                    .addHeader("X-Device-Lng", deviceLocation?.mLongitude ?: "")//当前登陆用户位置数据
                                    .addHeader(
                                        "X-Device-Lat",
                                        deviceLocation?.mLatitude ?: ""
                                    )//当前登陆用户位置数据
                                    .addHeader(
                                        "X-Device-Location-At",
                                        deviceLocation?.mLocationTime ?: ""
                                    )//当前登陆用户位置数据
                                    .addHeader("X-Version", DeviceUtils.getVersion())//应用版本号
                                    .addHeader("By-Platform", "RB_KIT")//平台
                                    .addHeader(
                                        "X-DEVICE-ID",
                                        DeviceInfo.getInstance().clientId
                                    )
                                    .addHeader("X-Device-Offline", "true")
                                    .removeHeader("User-Agent")
                                    .addHeader(
                                        "User-Agent",
                                        "name:KIT_" + com.velmebex.core.util.device.DeviceUtils.getVersion() +
                                                ";os:Android_" + Build.VERSION.RELEASE + ";device:" + Build.MODEL +
                                                ";language:" + LocaleUtils.localeToBcp47Language(Locale.getDefault()) +
                                                ";mode:offline" + ";phone:" + getPhoneNumber(app)
                                    )
                                    .addHeader("X-FLE-EQUIPMENT-TYPE", "kit")
                                    .build()
                            //保持当前request信息,交给worker
                            val json =
                                RequestIO.instance().serializeRequest(offlineRequest)

                            // The serialized request is handed to the worker for a later retry;
                            // the current caller still sees the failure.
                            OfflineRetryWorker.startWorker(json)
                        }
                        // Rethrown whether or not an offline copy was queued; this throw leaves
                        // the try statement, so the Throwable clause below does not catch it.
                        throw e
                    } catch (e: Throwable) {
                        // Any other throwable from proceed becomes an IOException with its
                        // message, or "" when it has none, so OkHttp callers only see IOException.
                        throw IOException(e.message ?: "")
                    }
                }
            })
            .withInterceptor(logging)
            .withNetworkInterceptor(object : Interceptor {
                // Runs next to the network, so it sees real server responses before OkHttp's cache
                // stores them.
                override fun intercept(chain: Interceptor.Chain): Response {
                    val oldRequest = chain.request()
                    val response = chain.proceed(oldRequest)
                    val cacheControl = getCacheControl(oldRequest)
                    // Uncached URLs keep the server's headers untouched.
                    if (cacheControl == CacheControl.FORCE_NETWORK) return response

                    return response.newBuilder()
                        .removeHeader("pragma")
                        .header("Cache-Control", cacheControl.toString())
                        .build()
                }
            })
            .config()

        // Prepares DeviceUtils for the version lookups made later in config, such as the one for
        // the Prism client.
        DeviceUtils.init(app)

        // 首页task list 缓存
        mAppData = PrefsUtils.getAnyObject(getTaskListKey(), TaskListResponseData::class.java)
        // Training and Develop install the crash reporter with its debug flag set to true; every
        // other environment, Online included, starts the analytics agent instead.
        when (envType) {
            BuildEnvType.Training -> {
                //install Bugly, test env
                CrashReport.initCrashReport(app, "YOUR_BUGLY_APP_ID", true)
            }
            BuildEnvType.Develop -> {
                //install Bugly, test env
                CrashReport.initCrashReport(app, "YOUR_BUGLY_APP_ID", true)
            }
            else -> {
                //flurry
                FlurryAgent.Builder()
                    .withLogEnabled(true)
                    .build(app, "YOUR_FLURRY_API_KEY")
            }
        }

        // The tree is planted once here; a second FileLoggingTree instance goes to the location
        // client.
        Timber.plant(FileLoggingTree(app))
        // Location client debug output follows the same rule as HTTP body logging: on everywhere
        // but Online.
        FlashTrackClient.INSTANCE.debug((envType != BuildEnvType.Online)).timber(FileLoggingTree(app))
        //初始化数据监控
        MonitorImp.instance.startMonitor(app)
        // Installs the fragment library with its default builder settings.
        Fragmentation.builder()
            .install()

        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityPaused(activity: Activity) {
            }

            override fun onActivityStarted(activity: Activity) {
            }

            override fun onActivityDestroyed(activity: Activity) {
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            }

            override fun onActivityStopped(activity: Activity) {

            }

            // Each newly created activity resets both download flags, so download state set
            // earlier does not carry over into the new screen.
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

                /**初始化下载管理*/
                DownloadTask.downloading = false
                DownloadTask.paused = false

                // The watermark is shown only on API 23 and later, only for SupportActivity
                // screens, and only while staff info is available.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    //页面显示水印
                    val workUserData: WatermarkUserData? =
                        DeliveryHelper.getDeliveryService().staffInfo
                    if (workUserData != null && activity is SupportActivity) {
                        val simpleDateFormat =
                            SimpleDateFormat("yyyy-MM-dd")
                        // Two lines: staff name, a space and the id, then today's date in
                        // yyyy-MM-dd form.
                        val text =
                            "${workUserData.staff_info_name} ${workUserData.staff_info_id}\r\n" +
                                    simpleDateFormat.format(Date(System.currentTimeMillis()))

                        Watermark.Builder()
                            .setMessage(text)
                            .setTextColor(0x1A500000)
                            .setDensity(60)
                            .setTextSize(activity.resources.getDimension(R.dimen.mid_text))
                            .create()
                            .show(activity)
                    }
                }

            }

            override fun onActivityResumed(activity: Activity) {
            }

        })


        // The clock syncs against the listed NTP hosts; each outcome is reported to analytics
        // under "synchronize_time" with synchronize_state set.
        kronosClock = AndroidClockFactory.createKronosClock(app, object : SyncListener {
            // The failure report includes the host that failed; the success report names no host.
            override fun onError(host: String, throwable: Throwable) {
                Analytics.report(
                    "synchronize_time",
                    Bundle().apply {
                        putString("synchronize_host", host)
                        putBoolean("synchronize_state", false)
                    })
                Timber.i("sync ntp server error $host $throwable")
            }

            override fun onStartSync(host: String) {
                Timber.i("start sync ntp server $host ")
            }

            override fun onSuccess(ticksDelta: Long, responseTimeMs: Long) {
                Analytics.report(
                    "synchronize_time",
                    Bundle().apply {
                        putBoolean("synchronize_state", true)
                    })
                Timber.i("sync ntp server success $ticksDelta $responseTimeMs")

            }

        }, listOf("3.th.pool.ntp.org", "3.asia.pool.ntp.org", "0.asia.pool.ntp.org"))
        // Starts syncing in the background, so config returns without waiting for an NTP answer.
        kronosClock.syncInBackground()

        // Captured before it is replaced, so the new handler can chain to it.
        defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            if (e.message?.contains("android.hardware.Camera.setPreviewDisplay") == true) {
                PrefsUtils.setAppFlag("is_crash_from_camera", true)
            }
            // If no previous handler existed, nothing else runs after the flag is set.
            defaultUncaughtExceptionHandler?.uncaughtException(t, e)
        }

        // prism log init
        if (envType == BuildEnvType.Online) {
            // Prism logging starts only in Online, tagged with the app version, "th", "android",
            // and the staff id or "" when none is known.
            PrismUtil.prismInit(
                app,
                ClientLog(
                    DeviceUtils.getVersion(),
                    "th",
                    "android",
                    DeliveryHelper.getDeliveryService().staffInfo?.staff_info_id?.toString() ?: ""
                )
            )
        }
    }

    /**
     * Checks URL substrings in order and returns the first hit; ".../rate/restricted_rule" gets a
     * max-age of 2 hours, and any unmatched URL gets FORCE_NETWORK. Both interceptors use it, so
     * request and response policies agree.
     */
    private fun getCacheControl(oldRequest: Request): CacheControl {
        val url = oldRequest.url().toString()
        val cacheControl: CacheControl

        when {
            // These three endpoints share a one-minute max-age.
            url.contains("message/newmsgnum")
                    || url.contains("staff/profile")
                    || url.contains("backyard/un_read_and_audit") ->
                cacheControl = CacheControl.Builder().maxAge(60, TimeUnit.SECONDS).build()
            url.contains("rate/restricted_rule") -> {
                cacheControl = CacheControl.Builder().maxAge(2, TimeUnit.HOURS).build()
            }
            url.contains("courier_equipment/add_printer_record") -> {
                cacheControl = CacheControl.Builder().maxAge(1, TimeUnit.DAYS).build()
            }
            url.contains("paper_usage/batch_report") -> {
                cacheControl = CacheControl.Builder().maxAge(3, TimeUnit.HOURS).build()
            }
            url.contains("pack/search/district/code") -> {
                cacheControl = CacheControl.Builder().maxAge(1, TimeUnit.HOURS).build()
            }
            else -> cacheControl = CacheControl.FORCE_NETWORK
        }
        return cacheControl
    }

    /**
     * A missing phone permission or a SIM without a number yields "", so the header still carries ";phone:" with an empty
     * value. Other exceptions propagate to the caller, which is the interceptor.
     */
    private fun getPhoneNumber(mContext: Context): String {
        var phone = ""
        try {
            phone = DeviceInfo.getInstance().getPhoneNumber1(mContext) ?: ""
        } catch (ie: SecurityException) {
            // 没有读取号码的权限时返回空字符串
        }
        return phone
    }

    override val localeByApp: Boolean
        get() = false

    /**
     * Returns the same list instance on every call, built when this object was created.
     */
    override fun specifiedCodeHandlers(): List<SpecifiedNetHandler> {
        return this.specifiedNetHandlers
    }
}
