package com.velmebex.backyard.attendance

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.RectF
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.TextView
import app.face.detect.FaceDetector
import com.velmebex.BackYardShellActivity
import com.velmebex.application.KitApplication
import com.velmebex.backyard.attendance.loaction.LocationActivity
import com.velmebex.express.AppTestSupport
import com.velmebex.livedetect.view.FaceDetectView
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

/** The clock-in screen of the staff part, opened after login the way the main screen opens it. */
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
    fun stopServer() {
        FaceDetectView.setFrameSource(null)
        server.stop()
    }

    /** As MainFragment.openAttendance does: the attendance screen in BackYardShellActivity. */
    private fun openAttendance(): BackYardShellActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), BackYardShellActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("fragment_class_name", AttendanceFragment::class.java.canonicalName)
        return Robolectric.buildActivity(BackYardShellActivity::class.java, intent).setup().get()
    }

    /** Presses clock-in on the attendance screen; returns the location check it opens. */
    private fun pressClockIn(activity: BackYardShellActivity): Intent {
        val clockIn = activity.findViewById<TextView>(R.id._clock_in)
        clockIn.performClick()
        val started = mutableListOf<Intent>()
        val location = { started.firstOrNull { it.component?.className == LocationActivity::class.java.name } }
        AppTestSupport.waitFor {
            generateSequence { shadowOf(activity).nextStartedActivity }.forEach { started.add(it) }
            location() != null
        }
        return location() ?: error("clock-in opened no location check; started $started")
    }

    @Test
    fun attendanceScreenShowsTodayAndClockInLeadsToLocationCheck() {
        AppTestSupport.login(server)
        val activity = openAttendance()
        AppTestSupport.waitFor { activity.findViewById<TextView>(R.id._clock_in)?.isEnabled == true }
        assertEquals(BackyardEndpoints.today(), activity.findViewById<TextView>(R.id._date).text.toString())
        assertTrue("clock-in is allowed before the first punch", activity.findViewById<TextView>(R.id._clock_in).isEnabled)
        assertFalse("clock-out waits for a clock-in", activity.findViewById<TextView>(R.id._clock_out).isEnabled)

        val next = pressClockIn(activity)
        assertEquals(1, next.getBundleExtra("params")!!.getInt("CLOCK_TYPE"))
        assertTrue(server.paths().contains("POST /api/_/index/remittanceDialog"))
    }

    /**
     * The device for the location and face checks: location on, and a front camera whose every frame
     * shows one well-placed face (what the liveness model would report for it). Then login, clock-in
     * on the attendance screen, and the location check it opens.
     */
    private fun openLocationCheck(): LocationActivity {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        val frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)
        FaceDetectView.setFrameSource {
            listOf(FaceDetector().Recognition(frame, 0.98f, RectF(200f, 120f, 440f, 360f), null, null, 640, 480, 0))
        }
        AppTestSupport.login(server)
        val attendance = openAttendance()
        AppTestSupport.waitFor { attendance.findViewById<TextView>(R.id._clock_in)?.isEnabled == true }
        return Robolectric.buildActivity(LocationActivity::class.java, pressClockIn(attendance)).setup().get()
    }

    /** Runs the app while the phone reports a fix [northMetres] north of the workplace every few moments, until [done]. */
    private fun atFix(northMetres: Double, done: () -> Boolean) {
        val backyard = BackyardEndpoints.of(server)
        val lm = RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        AppTestSupport.waitFor {
            shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = backyard.storeLat + northMetres / 111_000.0
                longitude = backyard.storeLng
                time = System.currentTimeMillis()
            })
            done()
        }
    }

    @Test
    fun inRangeTheFaceCheckOpensButStaysBehindTheLivenessLicence() {
        val backyard = BackyardEndpoints.of(server)
        // The staff member stands at the workplace.
        val location = openLocationCheck()
        atFix(30.0) { location.findViewById<TextView>(R.id._distance)?.text?.toString() == location.getString(R.string.normal_punch) }
        assertEquals(location.getString(R.string.normal_punch), location.findViewById<TextView>(R.id._distance).text.toString())
        assertTrue(location.findViewById<TextView>(R.id._to_attendance).isEnabled)
        location.findViewById<TextView>(R.id._to_attendance).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        // The face check opens and starts; the camera shows a face, but this build of the app is not
        // licensed for the liveness model (NativeUtil), so no face is detected: no photo, no clock-in.
        AppTestSupport.waitFor { location.findViewById<View>(R.id._firePreview) != null }
        location.findViewById<TextView>(R.id._clock_out).performClick()
        val tip = location.findViewById<TextView>(R.id.tv_show)
        assertEquals(location.getString(R.string.please_attention), tip.text.toString())
        val until = System.currentTimeMillis() + 3_000
        AppTestSupport.waitFor { System.currentTimeMillis() > until }
        assertEquals(location.getString(R.string.please_attention), tip.text.toString())
        assertFalse(server.paths().any { it.contains("attendance/format_url_fle") || it.contains("attendance/create_attendance") })
        assertEquals(0L, backyard.dayOf(10001, BackyardEndpoints.today()).startedAt)
    }

    @Test
    fun outsideTheRangeThePunchStaysOff() {
        // 1 km away, and the staff member may not punch outside (no field_punch at login).
        val location = openLocationCheck()
        atFix(1000.0) { location.findViewById<TextView>(R.id._distance)?.text?.toString() == location.getString(R.string.abnormal_punch) }
        val distance = location.findViewById<TextView>(R.id._distance)
        assertEquals(location.getString(R.string.abnormal_punch), distance.text.toString())
        assertFalse(location.findViewById<TextView>(R.id._to_attendance).isEnabled)
        assertEquals(View.VISIBLE, location.findViewById<View>(R.id._distance_notice).visibility)
        assertFalse(server.paths().contains("POST /api/_/attendance/create_attendance"))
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
