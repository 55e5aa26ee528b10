package com.velmebex.backyard.attendance

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.velmebex.BackYardShellActivity
import com.velmebex.application.KitApplication
import com.velmebex.backyard.attendance.loaction.LocationActivity
import com.velmebex.core.app.ExpressApplication
import com.velmebex.core.app.ServerMode
import com.velmebex.express.core.BaseURL
import com.velmebex.express.login.LoginActivity
import com.velmebex.stub.BackyardEndpoints
import com.velmebex.stub.CourierServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assume.assumeTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

/** Job 48: the clock-in screen of the staff part, opened after login the way the main screen opens it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = KitApplication::class)
class AttendanceTest {
    private lateinit var server: CourierServer

    @Before
    fun pointAppAtStandIn() {
        server = com.velmebex.express.AppTestSupport.startServer()
        ExpressApplication.serverMode = "1"
        BaseURL.debugApiHost = server.host()
        // The attendance calls go to the app's "php" host; never run them against anything but the stand-in.
        assumeTrue("php host is not the develop host yet", BaseURL.nativeHostUrl(ServerMode.DEVELOP, "php").startsWith(server.host()))
    }

    @After
    fun stopServer() = server.stop()

    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        ShadowLooper.idleMainLooper()
    }

    private fun loginAndOpenAttendance(): BackYardShellActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(com.velmebex.express.courier.R.id.edt_user).setText("10001")
        login.findViewById<EditText>(com.velmebex.express.courier.R.id.edt_password).setText("courier123")
        login.findViewById<Button>(com.velmebex.express.courier.R.id.confirmInput).performClick()
        waitFor { shadowOf(login).peekNextStartedActivity() != null }
        // MainFragment.openAttendance
        val intent = Intent(login, BackYardShellActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("fragment_class_name", AttendanceFragment::class.java.canonicalName)
        return Robolectric.buildActivity(BackYardShellActivity::class.java, intent).setup().get()
    }

    @Test
    fun attendanceScreenShowsTodayAndClockInLeadsToLocationCheck() {
        val activity = loginAndOpenAttendance()
        waitFor { activity.findViewById<TextView>(R.id._date)?.text?.isNotEmpty() == true }
        assertEquals(BackyardEndpoints.today(), activity.findViewById<TextView>(R.id._date).text.toString())
        val clockIn = activity.findViewById<TextView>(R.id._clock_in)
        assertTrue("clock-in is allowed before the first punch", clockIn.isEnabled)
        assertFalse("clock-out waits for a clock-in", activity.findViewById<TextView>(R.id._clock_out).isEnabled)

        clockIn.performClick()
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val next = shadowOf(activity).nextStartedActivity
        assertNotNull("clock-in opened no location check", next)
        assertEquals(LocationActivity::class.java.name, next.component!!.className)
        assertEquals(1, next.getBundleExtra("params")!!.getInt("CLOCK_TYPE"))
        assertTrue(server.paths().contains("POST /api/_/index/remittanceDialog"))
    }

    @Test
    fun withoutSessionTheScreenAsksToLogInAgain() {
        val intent = Intent(org.robolectric.RuntimeEnvironment.getApplication(), BackYardShellActivity::class.java)
        intent.putExtra("fragment_class_name", AttendanceFragment::class.java.canonicalName)
        val activity = Robolectric.buildActivity(BackYardShellActivity::class.java, intent).setup().get()
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertNotNull("no prompt after the refused status request", dialog)
        assertEquals("session expired", shadowOf(dialog).message.toString())
        assertFalse(activity.findViewById<TextView>(R.id._clock_in).isEnabled)
    }
}
