package com.velmebex.express.main.search

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.velmebex.core.activity.ShellActivity
import com.velmebex.core.app.ExpressApplication
import com.velmebex.express.core.BaseURL
import com.velmebex.express.courier.R
import com.velmebex.express.login.LoginActivity
import com.velmebex.express.main.CourierShellActivity
import com.velmebex.express.user.UserDataServiceFileImpl
import com.velmebex.stub.CourierServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** Job 54, Search tab > hotline: the store manager's and the support lines' numbers from the server. */
@RunWith(RobolectricTestRunner::class)
class EmergencyPhoneTest {
    private lateinit var server: CourierServer

    @Before
    fun setUp() {
        server = com.velmebex.express.AppTestSupport.startServer()
        ExpressApplication.serverMode = "1"
        BaseURL.debugApiHost = server.host()
    }

    @After
    fun tearDown() = server.stop()

    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun hotlineShowsManagerAndSupportLines() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.edt_user).setText("10001")
        login.findViewById<EditText>(R.id.edt_password).setText("courier123")
        login.findViewById<Button>(R.id.confirmInput).performClick()
        waitFor { UserDataServiceFileImpl.getInstance().getUserInfo() != null }
        assertNotNull(UserDataServiceFileImpl.getInstance().getUserInfo())

        // The Search tab opens the hotline the way SearchFragment does: the shell activity hosting the fragment.
        val intent = Intent(RuntimeEnvironment.getApplication(), CourierShellActivity::class.java)
            .putExtra(ShellActivity.FRAGMENT_KEY, EmergencyPhoneFragment::class.java.canonicalName)
        val shell = Robolectric.buildActivity(CourierShellActivity::class.java, intent).setup().get()
        waitFor { shell.findViewById<TextView>(R.id.managerPhone)?.text?.isNotEmpty() == true }

        assertEquals("0211112222", shell.findViewById<TextView>(R.id.managerPhone).text.toString())
        assertEquals("Store manager of " + UserDataServiceFileImpl.getInstance().getUserInfo()!!.store_id + "(20001)",
            shell.findViewById<TextView>(R.id.managerInfo).text.toString())
        assertEquals("1436 Ext. 1", shell.findViewById<TextView>(R.id.support1Phone).text.toString())
        assertEquals(1, server.paths().count { it == "GET /api/courier/v1/staff/answer_hotline" })
    }
}
