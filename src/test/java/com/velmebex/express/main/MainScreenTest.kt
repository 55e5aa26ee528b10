package com.velmebex.express.main

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.huawei.hms.ml.scan.HmsScan
import com.velmebex.express.AppTestSupport
import com.velmebex.express.courier.R
import com.velmebex.express.scan.DefinedActivity
import com.velmebex.express.scheme.AuthByBarCodeActivity
import com.velmebex.stub.CourierServer
import com.velmebex.widget.titlebar.TitleBarHomepage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Ignore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Job 7 (today's tasks on the Task tab) and job 55 (the title bar's QR scan) from the main screen
 * that login opens.
 */
@Ignore("MainFragment is still out of the build: it needs the pickup detail screens, the message service, the search tab and the failed-upload list of other parts")
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private lateinit var server: CourierServer

    @Before
    fun setUp() {
        server = AppTestSupport.startServer()
    }

    @After
    fun tearDown() = server.stop()

    private fun openMainScreen(): ExpressActivity {
        val next = AppTestSupport.login(server)
        return Robolectric.buildActivity(ExpressActivity::class.java, next).setup().get()
    }

    @Test
    fun taskTabShowsTodaysTasks() {
        val main = openMainScreen()
        val unfinished = main.findViewById<TextView>(R.id.unCompleteIndex)
        AppTestSupport.waitFor { server.paths().any { it.contains("ticket/simplified_list") } && unfinished.text.endsWith("(2)") }
        // The stand-in gives courier 10001 one open delivery and one open pickup, one delivery done.
        assertTrue(unfinished.text.toString(), unfinished.text.endsWith("(2)"))
        assertTrue(main.findViewById<TextView>(R.id.completedIndex).text.endsWith("(1)"))
        main.findViewById<View>(R.id.btnMe).performClick()
        assertTrue(main.findViewById<View>(R.id.btnMe).isSelected)
    }

    @Test
    fun scannedWebLoginCodeOpensTheAuthScreen() {
        val main = openMainScreen()
        main.findViewById<TitleBarHomepage>(R.id.titlebar).imageRight.performClick()
        val scan = shadowOf(main).nextStartedActivityForResult
        assertEquals(DefinedActivity::class.java.name, scan.intent.component!!.className)
        // The camera stand-in: the scanner read this text.
        val result = Intent().putExtra(DefinedActivity.SCAN_RESULT, HmsScan("velmebex://fe/auth?token=abc", HmsScan.ALL_SCAN_TYPE))
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, result)
        val next = shadowOf(main).nextStartedActivity
        assertEquals(AuthByBarCodeActivity::class.java.name, next.component!!.className)
        assertEquals("abc", next.getBundleExtra("params")!!.getString("token"))
    }
}
