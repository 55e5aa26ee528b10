/*
 * Tests the courier's parcel photo screen, opened in the shell with courier 10001 logged in by the
 * rule. A scanned code appears in the parcelId field once the server's valid_upload check accepts
 * it. One photo per side is taken through each list's first row and the code camera, and submit is
 * enabled once a checked code and both photos are present. Pressing it queues unique work named
 * after the code and clears the field. An unknown code gets a toast and leaves submit off, and
 * photos taken after a submit wait for the next code.
 */
package com.velmebex.express.bigbar

import com.velmebex.express.StandInRule
import android.Manifest
import android.widget.TextView
import androidx.work.WorkManager
import com.velmebex.express.AppTestSupport
import com.velmebex.express.bigbar.keeper.KeeperScreens
import com.velmebex.express.pickup.PickupScreens
import com.velmebex.express.courier.R
import com.velmebex.widget.tabview.TabView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import com.velmebex.express.main.MainPartSupport
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Photographing a parcel code from the courier's "take_photo" tile: the package code is checked with the
 * server (replacement/valid_upload/{code}), a photo of each side is taken, and submitting queues the upload work
 * under the code (the upload itself is the background worker's job).
 */
@RunWith(RobolectricTestRunner::class)
class PhotoUploadTest {
    /**
     * The default rule starts the server and logs in courier 10001 before each test, and stops the
     * server afterwards.
     */
    @get:Rule val standIn = StandInRule()
    /**
     * A getter, because the rule sets its lateinit server only when the test runs.
     */
    private val server get() = standIn.server

    private fun open() = MainPartSupport.openInShell(PhotoUploadFragment::class.java)

    @Test
    fun checkedCodeWithBothPhotosIsQueuedForUpload() {
        // Camera and storage are granted so the photo steps are not stopped by permission
        // requests.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = open()
        val screen = activity.topFragment as PhotoUploadFragment
        // Hands the code to the screen as if scanned; the screen then checks it with the server.
        KeeperScreens.scan(screen, "PKGBC1A")
        AppTestSupport.waitFor { activity.findViewById<TabView>(R.id.parcelId).tvMiddle.text.toString() == "PKGBC1A" }
        // The check carries the code in its path.
        assertTrue(server.paths().contains("GET /api/courier/v1/replacement/valid_upload/PKGBC1A"))
        // Each side's add tile opens the code camera, which takes the photo.
        for (side in listOf(R.id.srcRecyclerView, R.id.dstRecyclerView)) {
            // Row 0 of each side's list is its add tile.
            PickupScreens.clickRow(activity.findViewById(side), 0)
            KeeperScreens.codeCamera(activity)
        }
        val submit = activity.findViewById<TextView>(R.id.submit)
        // Enabled now that the code is checked and both sides have a photo.
        assertTrue(submit.isEnabled)
        submit.performClick()

        // get() waits for WorkManager's answer; one entry means the submit queued the code's work
        // once.
        val work = WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork("PKGBC1A").get()
        assertEquals(1, work.size)
        // The field is cleared for the next parcel.
        assertEquals("", activity.findViewById<TabView>(R.id.parcelId).tvMiddle.text.toString())
    }

    @Test
    fun unknownCodeIsRefusedAndCannotBeSubmitted() {
        val activity = open()
        val screen = activity.topFragment as PhotoUploadFragment
        KeeperScreens.scan(screen, "PKG0000")
        // No permissions are granted here: the code is refused before any photo is taken.
        AppTestSupport.waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Parcel not found: PKG0000", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.findViewById<TextView>(R.id.submit).isEnabled)
    }

    @Test
    fun photosTakenAfterASubmitWaitForTheNextCode() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = open()
        val screen = activity.topFragment as PhotoUploadFragment
        KeeperScreens.scan(screen, "PKGBC1A")
        AppTestSupport.waitFor { activity.findViewById<TabView>(R.id.parcelId).tvMiddle.text.toString() == "PKGBC1A" }
        for (side in listOf(R.id.srcRecyclerView, R.id.dstRecyclerView)) {
            PickupScreens.clickRow(activity.findViewById(side), 0)
            KeeperScreens.codeCamera(activity)
        }
        activity.findViewById<TextView>(R.id.submit).performClick()
        // The next parcel's photos are taken before its code is scanned.
        for (side in listOf(R.id.srcRecyclerView, R.id.dstRecyclerView)) {
            // These photos are taken while no code is on screen.
            PickupScreens.clickRow(activity.findViewById(side), 0)
            KeeperScreens.codeCamera(activity)
        }
        // Each side holds just the new photo, so the submitted parcel's photos are not carried
        // over.
        AppTestSupport.waitFor { screen.mSrcSelectedPhotos.size == 1 && screen.mDstSelectedPhotos.size == 1 }
        assertEquals("", activity.findViewById<TabView>(R.id.parcelId).tvMiddle.text.toString())
        // Without a code, submit stays off even with both photos.
        assertFalse(activity.findViewById<TextView>(R.id.submit).isEnabled)
    }
}
