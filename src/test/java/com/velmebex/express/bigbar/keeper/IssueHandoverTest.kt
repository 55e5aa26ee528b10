/*
 * Tests the keeper's handover of a difficult parcel, with a rule that logs in as the keeper. Each
 * test scans a parcel on IssueHandoverFragment and then finds the commit fragment this leads to.
 * That is IssueOtherCommitFragment or IssueAbandonCommitFragment, according to the mark written to
 * the server's marks map before the scan. Submissions are read back from the server's difficulties
 * map, which is keyed by parcel number; a refused submission must leave that map empty.
 */
package com.velmebex.express.bigbar.keeper

import com.velmebex.express.AppTestSupport
import com.velmebex.express.StandInRule
import android.Manifest
import android.view.View
import com.velmebex.express.bigbar.keeper.issue.commit.IssueAbandonCommitFragment
import com.velmebex.express.pickup.PickupScreens
import com.velmebex.express.upload.NumericAddressShadow
import com.velmebex.widget.flowlayout.TagFlowLayout
import org.junit.Assert.assertFalse
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import android.widget.EditText
import com.velmebex.express.bigbar.keeper.issue.IssueHandoverFragment
import com.velmebex.express.bigbar.keeper.issue.commit.IssueOtherCommitFragment
import com.velmebex.express.courier.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The keeper hands over a difficult parcel (tile "yinanjian" opens IssueHandoverFragment). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NumericAddressShadow::class])
class IssueHandoverTest {
    @get:Rule val standIn = StandInRule(KeeperScreens::loginKeeper)
    private val server get() = standIn.server

    /** A parcel the courier marked opens the commit page of its mark, which needs a package photo: none is refused on the screen. */
    @Test
    fun handOverWithoutTheRequiredPhotoIsRefused() {
        // No mark is written to the marks map for this parcel before the scan.
        val scan = KeeperScreens.openTile<IssueHandoverFragment>()
        KeeperScreens.scan(scan, "TH0003C")
        val commit = KeeperScreens.find<IssueOtherCommitFragment>(scan.requireActivity())
        commit.requireView().findViewById<View>(R.id.v_fragment_issue_other_commit_ok).performClick()
        // The click is refused on the screen with the pack photo message, compared through its
        // string resource.
        assertEquals(commit.getString(R.string.issue_please_upload_pack_photo), ShadowToast.getTextOfLatestToast())
        // Nothing may reach the server's difficulties map.
        assertTrue(KeeperScreens.keeper(server).difficulties.isEmpty())
    }

    /** A parcel marked for a reason that needs no photo (22) is handed over with the keeper's remark. */
    @Test
    fun markedParcelIsHandedOver() {
        // Written before the screen opens, so the scan finds mark 22 for this parcel.
        KeeperScreens.keeper(server).marks["TH0001A"] = 22
        val scan = KeeperScreens.openTile<IssueHandoverFragment>()
        KeeperScreens.scan(scan, "TH0001A")
        val activity = scan.requireActivity()
        val view = KeeperScreens.find<IssueOtherCommitFragment>(activity).requireView()
        view.findViewById<EditText>(R.id.v_fragment_issue_other_commit_other_note_et).setText("Receiver moved away")
        view.findViewById<View>(R.id.v_fragment_issue_other_commit_ok).performClick()
        // The activity finishing is taken as the sign that the submission has completed.
        KeeperScreens.waitLong { activity.isFinishing }

        val handedOver = KeeperScreens.keeper(server).difficulties["TH0001A"]
        assertTrue("server saw ${server.paths()}, last toast ${ShadowToast.getTextOfLatestToast()}", handedOver != null)
        // The stored record must carry the mark as difficulty_marker_category and the typed note
        // as remark.
        assertEquals(22, handedOver!!["difficulty_marker_category"])
        assertEquals("Receiver moved away", handedOver["remark"])
        assertEquals(activity.getString(R.string.submitSuccess), ShadowToast.getTextOfLatestToast())
    }

    /** An abandoned parcel (mark 32) is handed over with the kind of contraband and a photo from the camera. */
    @Test
    fun abandonedParcelIsHandedOverWithItsKindAndPhoto() {
        // Waits for the difficulty_contraband_category configuration, with 2 as passed; the screen
        // below is expected to show two kinds.
        PickupScreens.waitForConfig("difficulty_contraband_category", 2)
        // Camera and storage permissions are granted before the picker's camera is used to take
        // the photo.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        KeeperScreens.keeper(server).marks["TH0001A"] = 32
        val scan = KeeperScreens.openTile<IssueHandoverFragment>()
        KeeperScreens.scan(scan, "TH0001A")
        val activity = scan.requireActivity()
        val view = KeeperScreens.find<IssueAbandonCommitFragment>(activity).requireView()
        val ok = view.findViewById<View>(R.id.v_fragment_issue_other_commit_ok)
        val kinds = view.findViewById<TagFlowLayout>(R.id._abandon_list)
        // Both kind tags must be shown before one is chosen; with no kind and no photo, ok stays
        // disabled.
        KeeperScreens.waitLong { kinds.childCount == 2 }
        assertFalse(ok.isEnabled)
        // Picks the tag at index 1; the stored category must then be 2.
        kinds.getChildAt(1).performClick()
        // The add cell opens the picker's camera, which takes the picture.
        PickupScreens.clickRow(view.findViewById(R.id.v_fragment_issue_other_commit_upload_pack_photo_rv), 0)
        AppTestSupport.takePhoto(activity)
        // With a kind chosen and a photo taken, the ok button is enabled.
        assertTrue(ok.isEnabled)
        ok.performClick()
        KeeperScreens.waitLong { activity.isFinishing }

        val handedOver = KeeperScreens.keeper(server).difficulties["TH0001A"]
        assertTrue("server saw ${server.paths()}, last toast ${ShadowToast.getTextOfLatestToast()}", handedOver != null)
        assertEquals(32, handedOver!!["difficulty_marker_category"])
        assertEquals(2, handedOver["difficulty_contraband_category"])
        // Exactly one image key must be stored, for the one photo taken.
        assertEquals(1, (handedOver["image_keys"] as List<*>).size)
    }
}
