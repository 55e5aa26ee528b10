/*
 * Drives the day's odometer screen of the staff part through the shell activity against a local
 * test server, then reads back what the server stored for staff member 10001 on today's date. Each
 * test logs in itself and opens OdometerReportFragment with an attendance body whose first field
 * picks the start (1) or end (2) reading. It then waits for the screen's mileage/get_record
 * request, types readings, takes a photo through the image picker and confirms in a dialog.
 * Readings typed in km are stored in thousandths, so a seeded start record of 12340 shows as
 * 12.34, and an end reading below it is refused.
 */
package com.velmebex.backyard.mileage

import com.velmebex.express.StandInRule
import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.velmebex.BackYardShellActivity
import com.velmebex.application.KitApplication
import com.velmebex.backyard.attendance.R
import com.velmebex.backyard.ui.LoadingDialog
import com.velmebex.express.AppTestSupport
import com.velmebex.express.attendance.data.AttendanceBody
import com.velmebex.stub.BackyardEndpoints
import com.velmebex.express.upload.NumericAddressShadow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** The odometer reading of the day, opened after the face check as DistinguishFragment opens it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = KitApplication::class, shadows = [NumericAddressShadow::class])
class OdometerTest {
    /**
     * Passing {} makes the rule start and stop the server but log nobody in, so each test logs in
     * itself and can change the server's settings before the screen opens.
     */
    @get:Rule val standIn = StandInRule {}
    /**
     * A getter, not a stored value: the rule assigns its lateinit server only when the test runs,
     * after this class is constructed, so reading it at construction would throw.
     */
    private val server get() = standIn.server

    /** Category 1 after clocking in (the start reading), 2 after clocking out (the end reading). */
    private fun openOdometer(category: Int = 1): BackYardShellActivity {
        // The first argument is the category (1 start, 2 end); the other values are the same for
        // every test.
        val body = AttendanceBody(category, 1, BackyardEndpoints.today(), "", 13.7563, 100.5018, "", true, "")
        val intent = Intent(RuntimeEnvironment.getApplication(), BackYardShellActivity::class.java)
            .putExtra("fragment_class_name", OdometerReportFragment::class.java.canonicalName)
            .putExtra("params", Bundle().apply { putSerializable("attendance", body) })
        // setup() takes the activity through create, start and resume, so the fragment named by
        // fragment_class_name is attached before the test looks up its views.
        return Robolectric.buildActivity(BackYardShellActivity::class.java, intent).setup().get()
    }

    @Test
    fun startReadingWithPhotoIsRecordedOnTheServer() {
        AppTestSupport.login(server)
        val activity = openOdometer()
        // The screen asks the server for the day's record when it opens; waiting for that request
        // lets the test act on a loaded screen.
        AppTestSupport.waitFor { server.paths().any { it.endsWith("mileage/get_record") } }
        // 12.34 km, which the server should keep as 12340 thousandths.
        activity.findViewById<EditText>(R.id._up_NumberInput).setText("12.34")
        // The odometer's photo, taken with the picker's camera.
        AppTestSupport.waitFor { activity.findViewById<View>(R.id.odometerPhoto).hasOnClickListeners() }
        // The wait above holds until the tile has a click listener; the click starts the picker
        // that takePhoto answers with a 40 by 20 JPEG.
        activity.findViewById<View>(R.id.odometerPhoto).performClick()
        AppTestSupport.takePhoto(activity)
        activity.findViewById<TextView>(R.id._submit_photo).performClick()
        // Submitting opens a confirmation dialog that repeats the reading; only its confirm button
        // sends it.
        val confirm = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("12.34", confirm.findViewById<TextView>(R.id._mile_confrim_num).text.toString())
        confirm.findViewById<Button>(R.id._mile_confrim).performClick()
        val day = BackyardEndpoints.of(server).dayOf(10001, BackyardEndpoints.today())
        // dayOf gives the server's own record for this day, so the wait sees the new entry as soon
        // as the request has been handled.
        AppTestSupport.waitFor { day.mileage.isNotEmpty() }
        // The message lists the requests and the latest toast, which tells a refused submit from
        // one that never reached the server.
        assertTrue("server saw ${server.paths()}; toasts ${ShadowToast.shownToastCount()} ${ShadowToast.getTextOfLatestToast()}",
            day.mileage.isNotEmpty())
        // 12.34 km times 1000 gives 12340.
        assertEquals(12340L, (day.mileage[0]["km"] as Number).toLong())
        // The entry's img value is the key under which the uploaded photo was stored.
        assertTrue("the photo went to the upload slot", BackyardEndpoints.of(server).objects.containsKey(day.mileage[0]["img"]))
    }

    @Test
    fun submitWithoutReadingAsksForIt() {
        AppTestSupport.login(server)
        val activity = openOdometer()
        AppTestSupport.waitFor { server.paths().any { it.endsWith("mileage/get_record") } }
        // No reading and no photo: the screen stops at its input check and sends nothing.
        activity.findViewById<TextView>(R.id._submit_photo).performClick()
        assertEquals(activity.getString(R.string.please_input), ShadowToast.getTextOfLatestToast())
        assertTrue(BackyardEndpoints.of(server).dayOf(10001, BackyardEndpoints.today()).mileage.isEmpty())
    }

    /** "Change car" is the start reading's: once the month's car changes are used up, a tap on it only says so. */
    @Test
    fun carChangeIsRefusedOnceTheMonthsChangesAreUsedUp() {
        AppTestSupport.login(server)
        // Set after login and before the screen opens, so the quota the screen loads is already
        // zero.
        BackyardEndpoints.of(server).carChangesPerMonth = 0
        val activity = openOdometer()
        AppTestSupport.waitFor { server.paths().any { it.endsWith("mileage/get_record") } }
        val changeCar = activity.findViewById<CheckBox>(R.id._change_car)
        // The count text fills in once the quota has arrived; tapping before that would test a
        // screen that has not loaded it.
        AppTestSupport.waitFor { activity.findViewById<TextView>(R.id._change_car_count).text.isNotEmpty() }
        // A touch down and up 50 ms apart, rather than performClick, so any touch listener on the
        // box sees the tap as a device would deliver it.
        changeCar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        changeCar.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 5f, 5f, 0))
        // Runs what the touch left queued on the main looper before the checks.
        ShadowLooper.idleMainLooper()
        assertEquals(activity.getString(R.string.exchange_quota_has_bean_used_up), ShadowToast.getTextOfLatestToast())
        assertFalse(changeCar.isChecked)
    }

    /** The end-of-day reading once the start reading is on the server (the server leaves end_kilometres out until then). */
    @Test
    fun endReadingAfterTheStartIsRecorded() {
        AppTestSupport.login(server)
        val day = BackyardEndpoints.of(server).dayOf(10001, BackyardEndpoints.today())
        // Seeds a start reading of 12340 thousandths, that is 12.34 km, as if it had been recorded
        // earlier today.
        day.mileage.add(hashMapOf<String, Any>("type" to 1, "km" to 12340L, "img" to "", "at" to 0L))
        val activity = openOdometer(2)
        AppTestSupport.waitFor { server.paths().any { it.endsWith("mileage/get_record") } }
        // The end screen shows the server's start reading: 12340 / 1000 = 12.34.
        AppTestSupport.waitFor { activity.findViewById<EditText>(R.id._up_NumberInput).text.toString() == "12.34" }
        // The day's limit, which the server sends in thousandths of a km as the readings.
        assertEquals("More than 500 km in one day needs a check", activity.findViewById<TextView>(R.id._mile_tips).text.toString())
        // 56.7 km, which should be stored as 56700.
        activity.findViewById<EditText>(R.id._down_NumberInput).setText("56.7")
        // The end reading's own view opens the photo picker that takePhoto then answers.
        activity.findViewById<View>(R.id._down_NumberInput_view).performClick()
        AppTestSupport.takePhoto(activity)
        activity.findViewById<TextView>(R.id._submit_photo).performClick()
        val confirm = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("56.7", confirm.findViewById<TextView>(R.id._mile_confrim_num).text.toString())
        confirm.findViewById<Button>(R.id._mile_confrim).performClick()
        AppTestSupport.waitFor { day.mileage.size == 2 }
        assertEquals("server saw ${server.paths()}", 2, day.mileage.size)
        // Type 2 marks the end reading, matching category 2 of the body.
        assertEquals(2, day.mileage[1]["type"])
        assertEquals(56700L, (day.mileage[1]["km"] as Number).toLong())
    }

    /** An end reading below the start one: the server refuses it, and the screen is free again for the right one. */
    @Test
    fun endReadingBelowTheStartIsRefusedAndTheScreenIsFreed() {
        AppTestSupport.login(server)
        val day = BackyardEndpoints.of(server).dayOf(10001, BackyardEndpoints.today())
        day.mileage.add(hashMapOf<String, Any>("type" to 1, "km" to 12340L, "img" to "", "at" to 0L))
        val activity = openOdometer(2)
        AppTestSupport.waitFor { activity.findViewById<EditText>(R.id._up_NumberInput).text.toString() == "12.34" }
        // 5.6 km is 5600, below the 12340 start reading, so the server refuses it.
        activity.findViewById<EditText>(R.id._down_NumberInput).setText("5.6")
        activity.findViewById<View>(R.id._down_NumberInput_view).performClick()
        AppTestSupport.takePhoto(activity)
        activity.findViewById<TextView>(R.id._submit_photo).performClick()
        ShadowAlertDialog.getLatestAlertDialog().findViewById<Button>(R.id._mile_confrim).performClick()
        val refused = activity.getString(R.string.odometer_mileage_verification)
        // The refusal reaches the screen as this toast, and the day keeps only its start entry.
        AppTestSupport.waitFor { ShadowToast.getTextOfLatestToast() == refused }
        assertEquals(refused, ShadowToast.getTextOfLatestToast())
        assertEquals(1, day.mileage.size)
        // Every LoadingDialog shown so far: at least one appeared for the submit, and none may
        // still show, or the screen would stay blocked for a corrected reading.
        val loading = ShadowDialog.getShownDialogs().filterIsInstance<LoadingDialog>()
        assertTrue("a loading dialog was shown", loading.isNotEmpty())
        assertTrue("the loading dialog is gone", loading.none { it.isShowing })
    }

    /** The screen is recreated (the phone turned): the day's readings are asked for again and shown. */
    @Test
    fun theDaysReadingsAreShownAgainAfterTheScreenIsRecreated() {
        AppTestSupport.login(server)
        val day = BackyardEndpoints.of(server).dayOf(10001, BackyardEndpoints.today())
        day.mileage.add(hashMapOf<String, Any>("type" to 1, "km" to 12340L, "img" to "", "at" to 0L))
        // The same body that openOdometer(2) builds, written out here so the controller is kept
        // for recreate().
        val body = AttendanceBody(2, 1, BackyardEndpoints.today(), "", 13.7563, 100.5018, "", true, "")
        val intent = Intent(RuntimeEnvironment.getApplication(), BackYardShellActivity::class.java)
            .putExtra("fragment_class_name", OdometerReportFragment::class.java.canonicalName)
            .putExtra("params", Bundle().apply { putSerializable("attendance", body) })
        val screen = Robolectric.buildActivity(BackYardShellActivity::class.java, intent).setup()
        AppTestSupport.waitFor { screen.get().findViewById<TextView>(R.id._mile_tips).text.isNotEmpty() }
        // Counts the record requests so far, so the wait below sees the one made by the recreated
        // screen.
        val asked = server.paths().count { it.endsWith("mileage/get_record") }
        // Destroys and rebuilds the activity with its saved state, as a rotation does; get() then
        // returns the new activity.
        screen.recreate()
        AppTestSupport.waitFor { server.paths().count { it.endsWith("mileage/get_record") } > asked }
        // The new activity's tip view may be missing or empty until the record arrives again,
        // hence the null-safe wait.
        AppTestSupport.waitFor { screen.get().findViewById<TextView>(R.id._mile_tips)?.text?.isNotEmpty() == true }
        assertEquals("More than 500 km in one day needs a check",
            screen.get().findViewById<TextView>(R.id._mile_tips).text.toString())
    }
}
