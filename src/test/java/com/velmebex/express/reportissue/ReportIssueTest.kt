/*
 * Tests issue reporting at two levels: ReportIssueRepository called directly, and
 * ReportKitIssueFragment opened in the shell through MainPartSupport. call() runs repository calls
 * on Dispatchers.IO while waitFor keeps the main looper turning, since Retrofit answers there. The
 * screen tests pick a problem type from the server's tags, enter a remark and add a picture or a
 * voice note. They then submit, confirm the thanks dialog through confirmThanks, and read the work
 * order and uploaded objects back through BackyardEndpoints. Permissions are granted just before
 * the picker or recorder is used.
 */
package com.velmebex.express.reportissue

import com.velmebex.express.StandInRule
import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.widget.Button
import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import com.velmebex.widget.audiorecord.LineWaveVoiceView
import android.widget.TextView
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.application.KitApplication
import com.velmebex.express.courier.R
import com.velmebex.express.issue.ReportKitIssueFragment
import com.velmebex.express.main.MainPartSupport
import com.velmebex.widget.flowlayout.TagFlowLayout
import java.io.File
import com.velmebex.core.netx.Result
import com.velmebex.express.AppTestSupport
import com.velmebex.express.upload.NumericAddressShadow
import com.velmebex.stub.BackyardEndpoints
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * What the issue-report screen (x.issue.ReportKitIssueViewModel) asks of its repository: the
 * types of problem, then the work order with the uploaded files' keys.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = KitApplication::class, shadows = [NumericAddressShadow::class])
class ReportIssueTest {
    @get:Rule val standIn = StandInRule()
    /**
     * A getter, so each use reads the rule's server for the current test.
     */
    private val server get() = standIn.server

    /** Runs a repository call off the main thread while the main looper (where Retrofit answers) keeps turning. */
    private fun <T> call(block: suspend () -> T): T {
        // async on IO keeps the suspend call off the main thread, which waitFor needs free to
        // drive the looper.
        val job = GlobalScope.async(Dispatchers.IO) { block() }
        AppTestSupport.waitFor { job.isCompleted }
        // The job has already completed, so await returns its value at once or rethrows what the
        // block threw.
        return runBlocking { job.await() }
    }

    @Test
    fun reportOfTheChosenTypeReachesSupport() {
        val repository = ReportIssueRepository(ReportIssueDataSource())
        // The cast fails the test if the call returned anything but Result.Success; data.data is
        // the list inside the server's reply.
        val types = (call { repository.getOrderType() } as Result.Success).data.data!!
        assertEquals(listOf("App problem", "Parcel problem", "Other"), types.map { it.title })
        // The first type's handler goes into the body, and the server must then hold exactly one
        // work order.
        val body = UploadWorkOrderBody(types[0].handler, 4, "", "The scanner stops", listOf("staff/10001/a.jpg"), "", "")
        val saved = call { repository.saveOrder(body) }
        assertTrue("saveOrder: $saved", saved is Result.Success)
        val order = BackyardEndpoints.of(server).workOrders.single()
        assertEquals(10001L, order["staff_id"])
        // The server stored the order under staff 10001, with the remark as it was sent.
        assertEquals("The scanner stops", order["content"])
    }

    @Test
    fun reportWithoutTextIsRefusedWithTheServersMessage() {
        val repository = ReportIssueRepository(ReportIssueDataSource())
        // A remark of a single space counts as no text, and the server refuses it.
        val saved = call { repository.saveOrder(UploadWorkOrderBody(1, 4, "", " ", emptyList(), "", "")) }
        // The server's refusal text comes through in the Fail's data.
        assertEquals("Describe the problem", (saved as Result.Fail).data!!.message)
        assertTrue(BackyardEndpoints.of(server).workOrders.isEmpty())
    }

    /** A saved report is thanked for; its confirm closes the screen. */
    private fun confirmThanks(activity: Activity) {
        val thanks = activity.getString(R.string.thank_for_your_feedback_and_suggestion)
        // This matches only a showing android.app.AlertDialog whose message is the thanks text, so
        // other dialogs are ignored; the last match is used.
        val alert = { ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
            .lastOrNull { it.isShowing && shadowOf(it).message?.toString() == thanks } }
        AppTestSupport.waitFor { alert() != null }
        // The screen stays open until the thanks dialog is confirmed.
        assertFalse("the screen waits for the confirm", activity.isFinishing)
        alert()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppTestSupport.waitFor { activity.isFinishing }
        assertTrue(activity.isFinishing)
    }

    /**
     * The screen itself, opened as the Me tab opens it: the problem types come from the server, and submit
     * stays off until a type, a remark and a picture (from the album) are all given; then the report and its picture
     * reach the stand-in.
     */
    @Test
    fun screenNeedsATypeARemarkAndAPicture() {
        val activity = MainPartSupport.openInShell(ReportKitIssueFragment::class.java)
        val tags = activity.findViewById<TagFlowLayout>(R.id.fragment_rki_tags)
        // There is one tag per problem type from the server, so three are expected.
        AppTestSupport.waitFor { tags.childCount == 3 }
        assertEquals("server saw ${server.paths()}", 3, tags.childCount)
        val ok = activity.findViewById<Button>(R.id.fragment_rki_ok)
        // Tag 1 is the second type; its handler, 2, is checked on the order below.
        tags.getChildAt(1).performClick()
        activity.findViewById<EditText>(R.id.fragment_rki_mark).setText("Label torn off")
        // A type and a remark alone leave submit disabled.
        assertFalse("no picture yet", ok.isEnabled)

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val grid = activity.findViewById<RecyclerView>(R.id.fragment_rki_up_media_rv)
        // The grid starts with one cell, the add tile.
        AppTestSupport.waitFor { grid.childCount == 1 }
        grid.getChildAt(0).performClick()
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<Button>(R.id.btn_choose_album).performClick()
        // This 64-byte file in the cache is what the album hands back as the picked photo.
        val photo = File(RuntimeEnvironment.getApplication().cacheDir, "label.jpg").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        val pick = shadowOf(activity).nextStartedActivityForResult
        // The album picker was started for a result; RESULT_OK with the file's URI delivers the
        // picture to the screen.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        // Two cells: the picture and the add tile.
        AppTestSupport.waitFor { grid.adapter!!.itemCount == 2 }
        assertTrue(ok.isEnabled)

        // A second tap on the chosen tag deselects it, which turns submit off again.
        tags.getChildAt(1).performClick()
        assertFalse("the type was deselected", ok.isEnabled)

        tags.getChildAt(1).performClick()
        ok.performClick()
        confirmThanks(activity)
        val backyard = BackyardEndpoints.of(server)
        val order = backyard.workOrders.single()
        assertEquals(2, order["handler_type"])
        assertEquals("Label torn off", order["content"])
        // The order lists exactly one picture key, and that key must exist in the object store.
        val key = (order["img"] as List<*>).single() as String
        assertTrue("the picture reached the store", backyard.objects.containsKey(key))
    }

    /**
     * Voice note: the hotline's numbers are in the note; a tap on the mic records (the wave counts down, Confirm
     * hides), a second tap stops it (Confirm back, the audio note shown), and the report goes out with the voice key.
     */
    @Test
    fun voiceNoteIsRecordedStoppedAndSent() {
        val activity = MainPartSupport.openInShell(ReportKitIssueFragment::class.java)
        val note = activity.findViewById<TextView>(R.id.fragment_rki_note)
        // The note is filled from the server, so waiting for 1436 means it has loaded.
        AppTestSupport.waitFor { note.text.contains("1436") }
        // The number appears twice, joined by ", ".
        assertTrue("note: ${note.text}", note.text.contains("1436, 1436"))
        val tags = activity.findViewById<TagFlowLayout>(R.id.fragment_rki_tags)
        AppTestSupport.waitFor { tags.childCount == 3 }
        tags.getChildAt(0).performClick()
        activity.findViewById<EditText>(R.id.fragment_rki_mark).setText("Scanner beeps twice")
        val ok = activity.findViewById<Button>(R.id.fragment_rki_ok)
        // A type and a remark are given, but without a picture or a voice note submit stays off.
        assertFalse(ok.isEnabled)

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val mic = activity.findViewById<View>(R.id.fragment_rki_mic)
        mic.performClick()
        val wave = activity.findViewById<LineWaveVoiceView>(R.id.fragment_media_record_wave)
        // Recording has started once the wave shows a count that ends in "s".
        AppTestSupport.waitFor { wave.getText().endsWith("s") }
        // Seconds left of the 3 minutes a voice note may take.
        assertTrue(wave.getText(), wave.getText().removeSuffix("s").toInt() in 170..180)
        // Confirm is hidden while recording, so no report can go out mid-recording.
        assertEquals(View.INVISIBLE, ok.visibility)
        // The mic takes a second tap only 600 ms after the first.
        Thread.sleep(700)
        // Runs the main-looper tasks due within the next second, so the tap guard's delay has also
        // passed on the looper.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        mic.performClick()
        // Stopping the recording brings Confirm back.
        AppTestSupport.waitFor { ok.visibility == View.VISIBLE }
        // The microphone: what it heard is in the recorder's file.
        val screen = activity.supportFragmentManager.fragments.filterIsInstance<ReportKitIssueFragment>().single()
        // The recorder's file gets 128 bytes so there is audio to upload; the !! relies on
        // audioFilePath having been set when recording started.
        File(screen.recordManager.audioFilePath!!).writeBytes(ByteArray(128) { it.toByte() })
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.fragment_rki_audio_note).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.fragment_rki_audio).visibility)
        // The voice note takes the place of a picture: submit is on without any picture added.
        assertTrue(ok.isEnabled)

        ok.performClick()
        confirmThanks(activity)
        assertTrue(server.paths().toString(), server.paths().contains("POST /api/courier/v1/message/save_order"))
        val backyard = BackyardEndpoints.of(server)
        val order = backyard.workOrders.single()
        assertEquals("Scanner beeps twice", order["content"])
        // The audio field holds the key of the uploaded voice file.
        assertTrue("voice ${order["audio"]}", backyard.objects.containsKey(order["audio"] as String))
    }

    /** Eight pictures leave no room for another; once one is removed, the add popup offers the album again. */
    @Test
    fun albumIsOfferedAgainOnceAPictureIsRemoved() {
        val activity = MainPartSupport.openInShell(ReportKitIssueFragment::class.java)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val grid = activity.findViewById<RecyclerView>(R.id.fragment_rki_up_media_rv)
        // Measuring and laying out the grid on each use makes RecyclerView bind holders for newly
        // added cells; !! fails if the position is still not bound.
        val cell = { position: Int -> grid.measure(0, 0); grid.layout(0, 0, 1080, 1920); grid.findViewHolderForAdapterPosition(position)!!.itemView }
        // The button is looked up anew each time because each tap opens a new popup.
        val album = { shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<Button>(R.id.btn_choose_album) }
        AppTestSupport.waitFor { grid.adapter!!.itemCount == 1 }
        for (i in 1..8) {
            // Position i-1 is the add tile, which sits after the i-1 pictures added so far.
            cell(i - 1).performClick()
            album().performClick()
            val photo = File(RuntimeEnvironment.getApplication().cacheDir, "label$i.jpg").apply { writeBytes(ByteArray(64) { it.toByte() }) }
            val pick = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
            // Each picture adds one cell, so after i pictures there are i+1 cells.
            AppTestSupport.waitFor { grid.adapter!!.itemCount == i + 1 }
        }
        // There are nine cells: eight pictures and the add tile at position 8.
        cell(8).performClick()
        assertEquals("eight pictures are the most", View.GONE, album().visibility)
        // The popup is closed with its cancel button before the grid is used again.
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<Button>(R.id.btn_cancel).performClick()
        // Deleting the first picture leaves eight cells, with the add tile now at position 7.
        cell(0).findViewById<View>(R.id.item_image_video_delete).performClick()
        AppTestSupport.waitFor { grid.adapter!!.itemCount == 8 }
        cell(7).performClick()
        // With seven pictures, the popup offers the album again.
        assertEquals(View.VISIBLE, album().visibility)
    }
}
