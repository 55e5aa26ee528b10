package com.velmebex.express.main.search

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.velmebex.core.activity.ShellActivity
import com.velmebex.core.app.ExpressApplication
import com.velmebex.express.AppTestSupport
import com.velmebex.express.courier.R
import com.velmebex.express.main.CourierShellActivity
import com.velmebex.express.user.UserDataServiceFileImpl
import com.velmebex.stub.CourierServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 54, Search tab > hotline: the store manager's and the support lines' numbers from the server. */
@RunWith(RobolectricTestRunner::class)
class EmergencyPhoneTest {
    private lateinit var server: CourierServer

    @Before
    fun setUp() {
        server = AppTestSupport.startServer()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun hotlineShowsManagerAndSupportLines() {
        AppTestSupport.login(server)
        // The Search tab (SearchFragment, hosted as the main screen hosts its tabs) opens the hotline.
        val tab = Robolectric.buildActivity(CourierShellActivity::class.java,
            Intent(ExpressApplication.instance(), CourierShellActivity::class.java)
                .putExtra(ShellActivity.FRAGMENT_KEY, SearchFragment::class.java.canonicalName)).setup().get()
        tab.findViewById<View>(R.id.emergencyPhone).performClick()
        val shell = Robolectric.buildActivity(CourierShellActivity::class.java, shadowOf(tab).nextStartedActivity).setup().get()
        AppTestSupport.waitFor { shell.findViewById<TextView>(R.id.managerPhone)?.text?.isNotEmpty() == true }

        assertEquals("0211112222", shell.findViewById<TextView>(R.id.managerPhone).text.toString())
        assertEquals("Store manager of " + UserDataServiceFileImpl.getInstance().getUserInfo()!!.store_id + "(20001)",
            shell.findViewById<TextView>(R.id.managerInfo).text.toString())
        assertEquals("1436 Ext. 1", shell.findViewById<TextView>(R.id.support1Phone).text.toString())
        assertEquals(1, server.paths().count { it == "GET /api/courier/v1/staff/answer_hotline" })
    }
}
