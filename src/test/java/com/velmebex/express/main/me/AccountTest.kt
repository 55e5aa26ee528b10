package com.velmebex.express.main.me

import com.velmebex.express.StandInRule
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import com.velmebex.core.app.ExpressApplication
import com.velmebex.core.util.prefs.PrefsUtils
import com.velmebex.express.configuration.data.CourierConfigData
import com.velmebex.express.AppTestSupport
import com.velmebex.express.courier.R
import com.velmebex.express.login.LoginActivity
import com.velmebex.express.main.MainPartSupport
import com.velmebex.express.user.UserDataServiceFileImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Logging out from the settings screen, and the list of the company's other apps. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * An empty setup block; each test logs in by itself.
     */
    @get:Rule val standIn = StandInRule {}
    /**
     * A getter, so each read goes to the rule's server for the current test.
     */
    private val server get() = standIn.server

    @Test
    fun logoutEndsSessionAndReturnsToLogin() {
        AppTestSupport.login(server)
        val session = UserDataServiceFileImpl.getInstance().getUserInfo()!!.sessionid!!
        val shell = MainPartSupport.openInShell(SetupFragment::class.java)
        shell.findViewById<TextView>(R.id.tv_logout).performClick()
        // The confirm dialog: its left button logs out.
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.btn_left).performClick()
        // Logging out does not finish at once, so the test waits until the shell has started an
        // activity.
        AppTestSupport.waitFor { shadowOf(shell).peekNextStartedActivity() != null }
        val next = shadowOf(shell).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        // The login screen is started with the "logout" extra set to true.
        assertTrue(next.getBooleanExtra("logout", false))
        // After logout, the server no longer knows the old session and no user info is stored on
        // the device.
        assertFalse(server.hasSession(session))
        assertNull(UserDataServiceFileImpl.getInstance().getUserInfo())
    }

    @Test
    fun cancellingTheLogoutDialogKeepsTheSession() {
        AppTestSupport.login(server)
        val session = UserDataServiceFileImpl.getInstance().getUserInfo()!!.sessionid!!
        val shell = MainPartSupport.openInShell(SetupFragment::class.java)
        shell.findViewById<TextView>(R.id.tv_logout).performClick()
        // The right button cancels the dialog.
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.btn_right).performClick()
        // The condition never holds, so this only lets time pass, in 300 ms sleeps, for a sign-out
        // request to reach the server before the checks.
        AppTestSupport.waitFor { false.also { Thread.sleep(300) } }
        assertTrue(server.hasSession(session))
        assertTrue(server.paths().none { it.endsWith("account/sign_out") })
    }

    @Test
    fun returningToTheAppRenewsTheSession() {
        AppTestSupport.login(server)
        // The app goes to the background (its login screen stops), then comes back with a screen of its own.
        val login = ExpressApplication.instance().mTopActivity!!
        // Pause, then stop, in the order the framework would call them when the app leaves the
        // screen.
        InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(login); callActivityOnStop(login) }
        // Counted before, so the check is relative: if login already made one relogin call, before
        // is 1 and 2 is expected.
        val before = server.paths().count { it.endsWith("auth/device_relogin") }
        MainPartSupport.openInShell(AboutFragment::class.java)
        AppTestSupport.waitFor { server.paths().count { it.endsWith("auth/device_relogin") } > before }
        // Exactly one more relogin, not several, and the renewed session id is one the server
        // holds.
        assertEquals(before + 1, server.paths().count { it.endsWith("auth/device_relogin") })
        assertTrue(server.hasSession(UserDataServiceFileImpl.getInstance().getUserInfo()!!.sessionid!!))
        // The courier settings come along (POST config): the customers' own box sizes the weighing dialog uses.
        fun config() = PrefsUtils.getAnyObject("courier_config", CourierConfigData::class.java)
        // The config is stored after its request returns, so the test polls for it.
        AppTestSupport.waitFor { config() != null }
        assertEquals(listOf("CL505"), config()!!.special_size_template_list!!.map { it.client_id })
    }

    @Test
    fun otherAppsListShowsTheServersApps() {
        AppTestSupport.login(server)
        val shell = MainPartSupport.openInShell(DownloadListFragment::class.java)
        val list = shell.findViewById<ListView>(R.id.appList)
        // The adapter is set once the server's list arrives.
        AppTestSupport.waitFor { list.adapter != null && list.adapter.count > 0 }
        assertEquals(1, list.adapter.count)
        val row = list.adapter.getView(0, null, list)
        assertEquals("Velmebex Backyard", row.findViewById<TextView>(R.id.appName).text.toString())
        // With one app listed, the no-data view stays hidden.
        assertEquals(View.GONE, shell.findViewById<View>(R.id.fl_nodata).visibility)
    }
}
