package com.velmebex.express.bigbar

import com.velmebex.express.StandInRule
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.work.WorkManager
import com.velmebex.express.AppTestSupport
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
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * Job 30 (photograph a parcel code) from the courier's "take_photo" tile: the package code is checked with the
 * server (replacement/valid_upload/{code}), a photo of each side is taken, and submitting queues the upload work
 * under the code (the upload itself is the background worker's job).
 */
@RunWith(RobolectricTestRunner::class)
class PhotoUploadTest {
    @get:Rule val standIn = StandInRule()
    private val server get() = standIn.server

    private fun open() = MainPartSupport.openInShell(PhotoUploadFragment::class.java)

    private fun photo(name: String) =
        File(RuntimeEnvironment.getApplication().cacheDir, name).apply { writeBytes(ByteArray(32)) }.path

    @Test
    fun checkedCodeWithBothPhotosIsQueuedForUpload() {
        val activity = open()
        val screen = activity.topFragment as PhotoUploadFragment
        // The code typed on the manual-entry screen comes back as its result.
        screen.onFragmentResult(121, Activity.RESULT_OK, Bundle().apply { putString("expressid", "PKGBC1A") })
        AppTestSupport.waitFor { activity.findViewById<TabView>(R.id.parcelId).tvMiddle.text.toString() == "PKGBC1A" }
        assertTrue(server.paths().contains("GET /api/courier/v1/replacement/valid_upload/PKGBC1A"))
        // What the code camera hands back for the source side (request 1) and the destination side (request 6).
        screen.onActivityResult(1, Activity.RESULT_OK, Intent().putExtra("image_path", photo("src.jpg")))
        screen.onActivityResult(6, Activity.RESULT_OK, Intent().putExtra("image_path", photo("dst.jpg")))
        val submit = activity.findViewById<TextView>(R.id.submit)
        assertTrue(submit.isEnabled)
        submit.performClick()

        val work = WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork("PKGBC1A").get()
        assertEquals(1, work.size)
        assertEquals("", activity.findViewById<TabView>(R.id.parcelId).tvMiddle.text.toString())
    }

    @Test
    fun unknownCodeIsRefusedAndCannotBeSubmitted() {
        val activity = open()
        val screen = activity.topFragment as PhotoUploadFragment
        screen.onFragmentResult(121, Activity.RESULT_OK, Bundle().apply { putString("expressid", "PKG0000") })
        AppTestSupport.waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Parcel not found: PKG0000", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.findViewById<TextView>(R.id.submit).isEnabled)
    }
}
