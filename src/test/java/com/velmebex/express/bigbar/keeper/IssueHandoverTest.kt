package com.velmebex.express.bigbar.keeper

import com.velmebex.express.StandInRule
import android.view.View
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

/** Job 41: the keeper hands over a difficult parcel (tile "yinanjian" opens IssueHandoverFragment). */
@RunWith(RobolectricTestRunner::class)
class IssueHandoverTest {
    @get:Rule val standIn = StandInRule(KeeperScreens::loginKeeper)
    private val server get() = standIn.server

    /** A parcel the courier marked opens the commit page of its mark, which needs a package photo: none is refused on the screen. */
    @Test
    fun handOverWithoutTheRequiredPhotoIsRefused() {
        val scan = KeeperScreens.openTile<IssueHandoverFragment>()
        scan.scanResult("TH0003C", true)
        val commit = KeeperScreens.find<IssueOtherCommitFragment>(scan.requireActivity())
        commit.requireView().findViewById<View>(R.id.v_fragment_issue_other_commit_ok).performClick()
        assertEquals(commit.getString(R.string.issue_please_upload_pack_photo), ShadowToast.getTextOfLatestToast())
        assertTrue(KeeperScreens.keeper(server).difficulties.isEmpty())
    }

    /** A parcel marked for a reason that needs no photo (22) is handed over with the keeper's remark. */
    @Test
    fun markedParcelIsHandedOver() {
        KeeperScreens.keeper(server).marks["TH0001A"] = 22
        val scan = KeeperScreens.openTile<IssueHandoverFragment>()
        scan.scanResult("TH0001A", true)
        val activity = scan.requireActivity()
        val view = KeeperScreens.find<IssueOtherCommitFragment>(activity).requireView()
        view.findViewById<EditText>(R.id.v_fragment_issue_other_commit_other_note_et).setText("Receiver moved away")
        view.findViewById<View>(R.id.v_fragment_issue_other_commit_ok).performClick()
        KeeperScreens.waitLong { activity.isFinishing }

        val handedOver = KeeperScreens.keeper(server).difficulties["TH0001A"]
        assertTrue("server saw ${server.paths()}, last toast ${ShadowToast.getTextOfLatestToast()}", handedOver != null)
        assertEquals(22, handedOver!!["difficulty_marker_category"])
        assertEquals("Receiver moved away", handedOver["remark"])
        assertEquals(activity.getString(R.string.submitSuccess), ShadowToast.getTextOfLatestToast())
    }
}
