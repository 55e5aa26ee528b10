/*
 * Drives the app's BroadcastReceivers through Robolectric: each test sends or delivers an Intent,
 * idles the main looper so the receiver runs, then checks the effect. A language change updates
 * ConfigurationReader.LANGUAGE, and OfflineReceiver removes one stored .request file. The scanner
 * receiver hands valid codes to the static ScannerBroadCastReceiver.mData listener, and the
 * download-complete broadcast offers to install the update. Global state a test changes, the
 * default Locale and mData, is put back in finally blocks so later tests start from the usual
 * state.
 */
package com.velmebex.express.receiver

import android.content.Intent
import android.app.ActivityManager
import android.app.DownloadManager
import android.os.Environment
import android.view.View
import com.velmebex.core.util.prefs.PrefsUtils
import com.velmebex.express.down.DownloadHelper
import com.velmebex.widget.dialog.HintDialog
import org.junit.Assert.assertNull
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import com.velmebex.express.AppTestSupport
import com.velmebex.express.configuration.ConfigurationReader
import com.velmebex.express.courier.R
import com.velmebex.stub.CourierServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Locale

/**
 * Work without a user: the system's language change (LocalLanguageChangeReceiver), OfflineReceiver deleting a
 * stored offline request, and the PDA scanner's broadcast (ScannerBroadCastReceiver).
 */
@RunWith(RobolectricTestRunner::class)
class SystemEventsTest {
    private lateinit var server: CourierServer

    @Before
    fun setUp() {
        // Each test gets a fresh server, which tearDown stops.
        server = AppTestSupport.startServer()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun languageChangeIsFollowed() {
        val before = Locale.getDefault()
        try {
            // The default locale changes first; the broadcast is what makes the receiver read it.
            Locale.setDefault(Locale.SIMPLIFIED_CHINESE)
            // Broadcasts are dispatched on the main looper, so idleMainLooper is what runs the
            // receiver.
            app.sendBroadcast(Intent(Intent.ACTION_LOCALE_CHANGED)).also { ShadowLooper.idleMainLooper() }
            // For zh-CN the expected value keeps the country ("zh_CN"), while for th-TH below only
            // the language "th" is expected.
            assertEquals("zh_CN", ConfigurationReader.LANGUAGE)
            Locale.setDefault(Locale("th", "TH"))
            // Another action is not a language change.
            app.sendBroadcast(Intent(Intent.ACTION_TIME_CHANGED)).also { ShadowLooper.idleMainLooper() }
            assertEquals("zh_CN", ConfigurationReader.LANGUAGE)
            app.sendBroadcast(Intent(Intent.ACTION_LOCALE_CHANGED)).also { ShadowLooper.idleMainLooper() }
            assertEquals("th", ConfigurationReader.LANGUAGE)
        } finally {
            // The JVM-wide default locale is restored so later tests don't inherit Chinese or
            // Thai.
            Locale.setDefault(before)
        }
    }

    /**
     * A getter, so each use asks Robolectric for the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    private fun storedRequests() = File(NetWorkReceiver.offlineFilesPath).listFiles { f -> f.name.endsWith(".request") }!!.toList()

    @Test
    fun offlineReceiverDeletesTheStoredRequest() {
        // offlineFilesPath is joined to the file name by plain concatenation, so it must end with
        // a separator; both files hold an empty JSON object.
        File(NetWorkReceiver.offlineFilesPath + "1700000000000.request").writeText("{}")
        File(NetWorkReceiver.offlineFilesPath + "1700000000001.request").writeText("{}")
        // Only the file named after the request id plus ".request" is removed; its neighbour
        // stays.
        OfflineReceiver().onReceive(app, Intent().putExtra("request_id", "1700000000000"))
        assertEquals(listOf("1700000000001.request"), storedRequests().map { it.name })
        // A request id that points outside the folder deletes nothing.
        OfflineReceiver().onReceive(app, Intent().putExtra("request_id", "../1700000000001"))
        assertEquals(1, storedRequests().size)
    }

    @Test
    fun scannerBroadcastPassesTheCodeToTheOpenScanScreen() {
        val codes = mutableListOf<String>()
        // mData is static, so it is set here and cleared in finally to keep this listener from
        // catching scans in other tests.
        ScannerBroadCastReceiver.mData = object : ScannerBroadCastReceiver.OnReceiveData {
            override fun onReturnData(orderId: String) { codes.add(orderId) }
        }
        try {
            // A code can arrive under either the "scannerdata" or the "value" extra.
            app.sendBroadcast(Intent("com.android.server.scannerservice.broadcast").putExtra("scannerdata", "TH01011A2B3C4"))
            // As the expected list shows, the trailing "\r\n" is stripped before the code reaches
            // the listener.
            app.sendBroadcast(Intent("com.android.server.scannerservice.broadcast").putExtra("value", "TH01011A2B3C5\r\n"))
            // Both broadcasts are queued and then delivered by one idle, in the order they were
            // sent.
            ShadowLooper.idleMainLooper()
            assertEquals(listOf("TH01011A2B3C4", "TH01011A2B3C5"), codes)
            // A misread code (not letters, digits, '_' or '-') is refused with a hint.
            app.sendBroadcast(Intent("com.android.server.scannerservice.broadcast").putExtra("scannerdata", "TH01 ?#"))
            ShadowLooper.idleMainLooper()
            assertFalse(codes.contains("TH01 ?#"))
            // A refused code shows a scanErrorHint toast instead of calling the listener.
            assertEquals(app.getString(R.string.scanErrorHint), ShadowToast.getTextOfLatestToast())
        } finally {
            ScannerBroadCastReceiver.mData = null
        }
    }

    @Test
    fun finishedDownloadOfTheUpdateOffersToInstallIt() {
        // The login screen serves as the app's foreground activity, where the install dialog
        // appears.
        val screen = AppTestSupport.startLogin()
        DownloadHelper.instance.downLoadKitApp(server.host() + "/static/courier.apk", "2.0.0")
        // The download id is read back from prefs, where downLoadKitApp stored it; !! fails the
        // test if nothing was stored.
        val id = PrefsUtils.getAnyObject<Long>(DownloadHelper.DOWNLOAD_ID_KEY, Long::class.java)!!
        // The system's download manager has written the file; the app is in front.
        File(DownloadHelper.instance.getDownloadFile(), DownloadHelper.APK_FILE_NAME).writeBytes(ByteArray(64))
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        shadowOf(app.getSystemService(ActivityManager::class.java))
            .setTasks(listOf(ActivityManager.RunningTaskInfo().apply { topActivity = screen.componentName }))
        // The download manager's broadcast reaches the manifest's DownloadReceiver. Another app's download is not ours.
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 7))
        ShadowLooper.idleMainLooper()
        assertNull(ShadowDialog.getLatestDialog())
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        ShadowLooper.idleMainLooper()
        (ShadowDialog.getLatestDialog() as HintDialog).hintView.findViewById<View>(R.id.btn_left).performClick()
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK is shared through a content URI whose authority is the package name and whose
        // path is update_package/ plus the file name.
        assertEquals("content://${app.packageName}/update_package/${DownloadHelper.APK_FILE_NAME}", install.data.toString())
    }
}
