package com.velmebex.backyard.attendance

import android.Manifest
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.widget.TextView
import com.velmebex.BackYardShellActivity
import com.velmebex.application.KitApplication
import com.velmebex.backyard.attendance.loaction.LocationActivity
import com.velmebex.express.AppTestSupport
import com.velmebex.stub.BackyardEndpoints
import com.velmebex.stub.CourierServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

/** Job 48: the clock-in screen of the staff part, opened after login the way the main screen opens it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = KitApplication::class)
class AttendanceTest {
    private lateinit var server: CourierServer

    @Before
    fun startStandIn() {
        server = AppTestSupport.startServer()
        // The staff member has let the app use the phone's location (the screen asks for it when it opens).
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // The phone has Huawei Mobile Services (no Google Play services here): the location check runs through HMS.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply {
            packageName = "com.huawei.hwid"
            applicationInfo = ApplicationInfo().apply { packageName = "com.huawei.hwid"; enabled = true }
        })
    }

    @After
    fun stopServer() = server.stop()

    /** As MainFragment.openAttendance does: the attendance screen in BackYardShellActivity. */
    private fun openAttendance(): BackYardShellActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), BackYardShellActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("fragment_class_name", AttendanceFragment::class.java.canonicalName)
        return Robolectric.buildActivity(BackYardShellActivity::class.java, intent).setup().get()
    }

    @Test
    fun attendanceScreenShowsTodayAndClockInLeadsToLocationCheck() {
        AppTestSupport.login(server)
        val activity = openAttendance()
        AppTestSupport.waitFor { activity.findViewById<TextView>(R.id._clock_in)?.isEnabled == true }
        assertEquals(BackyardEndpoints.today(), activity.findViewById<TextView>(R.id._date).text.toString())
        val clockIn = activity.findViewById<TextView>(R.id._clock_in)
        assertTrue("clock-in is allowed before the first punch", clockIn.isEnabled)
        assertFalse("clock-out waits for a clock-in", activity.findViewById<TextView>(R.id._clock_out).isEnabled)

        clockIn.performClick()
        val started = mutableListOf<Intent>()
        val location = { started.firstOrNull { it.component?.className == LocationActivity::class.java.name } }
        AppTestSupport.waitFor {
            generateSequence { shadowOf(activity).nextStartedActivity }.forEach { started.add(it) }
            location() != null
        }
        val next = location()
        assertNotNull("clock-in opened no location check; started $started", next)
        assertEquals(1, next!!.getBundleExtra("params")!!.getInt("CLOCK_TYPE"))
        assertTrue(server.paths().contains("POST /api/_/index/remittanceDialog"))
    }

    @Test
    fun withoutSessionTheScreenAsksToLogInAgain() {
        val activity = openAttendance()
        AppTestSupport.waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertNotNull("no prompt after the refused status request", dialog)
        assertEquals("session expired", shadowOf(dialog).message.toString())
        assertFalse(activity.findViewById<TextView>(R.id._clock_in).isEnabled)
    }
}
