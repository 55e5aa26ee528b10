package com.velmebex.express.main.search

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.TextView
import com.velmebex.core.activity.ShellActivity
import com.velmebex.core.app.ExpressApplication
import com.velmebex.express.AppTestSupport
import com.velmebex.express.courier.R
import com.velmebex.express.main.CourierShellActivity
import com.velmebex.express.user.UserDataServiceFileImpl
import com.velmebex.express.web.FlashWebActivity
import com.velmebex.stub.CourierServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Search tab: its web pages, and the hotline: the store manager's and the support lines' numbers from the server. */
@RunWith(RobolectricTestRunner::class)
class EmergencyPhoneTest {
    private lateinit var server: CourierServer

    @Before
    fun setUp() {
        server = AppTestSupport.startServer()
    }

    @After
    fun tearDown() = server.stop()

    /** Logs in and opens the Search tab (SearchFragment, hosted as the main screen hosts its tabs). */
    private fun openSearchTab(): CourierShellActivity {
        AppTestSupport.login(server)
        return Robolectric.buildActivity(CourierShellActivity::class.java,
            Intent(ExpressApplication.instance(), CourierShellActivity::class.java)
                .putExtra(ShellActivity.FRAGMENT_KEY, SearchFragment::class.java.canonicalName)).setup().get()
    }

    /** The pickup range map and the contraband list are fixed web pages (the code names their hosts itself); the page screen
     *  gives their domain the session cookie (asked of ".courier.example": Robolectric's cookie jar matches no subdomains). */
    @Test
    fun rangeAndContrabandOpenTheirWebPages() {
        val tab = openSearchTab()
        for ((tile, url, title) in listOf(
            Triple(R.id.rangePickup, "https://static.courier.example/web/map.html", R.string.range),
            Triple(R.id.forbidren, "https://api.courier.example/web/api/about/contraband", R.string.contraband))) {
            tab.findViewById<View>(tile).performClick()
            val web = Robolectric.buildActivity(FlashWebActivity::class.java, shadowOf(tab).nextStartedActivity).setup().get()
            assertEquals(url, shadowOf(web.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
            assertEquals(tab.getString(title), web.findViewById<TextView>(R.id.tv_title).text.toString())
            val session = UserDataServiceFileImpl.getInstance().getUserInfo()!!.sessionid
            assertTrue(CookieManager.getInstance().getCookie(".courier.example").orEmpty().contains("FLE-SESSION-ID=$session"))
        }
    }

    /** The page's file input, filled from the camera: when the courier cancels the camera, the page hears that no file came. */
    @Test
    fun cancelledCameraAnswersThePagesFileInput() {
        val tab = openSearchTab()
        tab.findViewById<View>(R.id.rangePickup).performClick()
        val web = Robolectric.buildActivity(FlashWebActivity::class.java, shadowOf(tab).nextStartedActivity).setup().get()
        val camera = ComponentName("com.android.camera", "com.android.camera.Camera")
        shadowOf(web.packageManager).addActivityIfNotPresent(camera)
        shadowOf(web.packageManager).addIntentFilterForActivity(camera, IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        var answered = false
        val page = web.findViewById<WebView>(R.id.webView)
        shadowOf(page).webChromeClient.onShowFileChooser(page, ValueCallback<Array<Uri>> { answered = true }, object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        })
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<View>(R.id.btn_take_photo).performClick()
        shadowOf(web).receiveResult(shadowOf(web).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertTrue(answered)
    }

    @Test
    fun hotlineShowsManagerAndSupportLines() {
        val tab = openSearchTab()
        tab.findViewById<View>(R.id.emergencyPhone).performClick()
        val shell = Robolectric.buildActivity(CourierShellActivity::class.java, shadowOf(tab).nextStartedActivity).setup().get()
        AppTestSupport.waitFor { shell.findViewById<TextView>(R.id.managerPhone)?.text?.isNotEmpty() == true }

        // The manager is the keeper of the courier's store, on the staff mobile.
        assertEquals("0810002", shell.findViewById<TextView>(R.id.managerPhone).text.toString())
        assertEquals("Anong Keeper(10002)", shell.findViewById<TextView>(R.id.managerInfo).text.toString())
        assertEquals("1436 Ext. 1", shell.findViewById<TextView>(R.id.support1Phone).text.toString())
        assertEquals(1, server.paths().count { it == "GET /api/courier/v1/staff/answer_hotline" })
    }
}
