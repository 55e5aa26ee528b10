package com.velmebex.express.car_operate

import com.velmebex.express.StandInRule
import com.velmebex.express.AppTestSupport
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.express.bigbar.keeper.KeeperScreens.waitLong
import com.velmebex.express.bigbar.keeper.KeeperScreens
import com.velmebex.express.courier.R
import com.velmebex.express.upload.NumericAddressShadow
import com.velmebex.widget.dialog.HintDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** A van checks in at the store (tile "car_inbound" opens InboundAttendanceFragment in CarOperationActivity). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NumericAddressShadow::class])
class CarInboundTest {
    /**
     * The rule is given loginKeeper, so each test starts with a keeper logged in on the rule's
     * server.
     */
    @get:Rule val standIn = StandInRule(KeeperScreens::loginKeeper)
    /**
     * This is a getter, so it reads the rule's server each time it is used, when the test body
     * runs, not when the class is built.
     */
    private val server get() = standIn.server

    /**
     * The message id comes from the common module's R, not the courier module's.
     */
    private fun message(dialog: HintDialog) =
        dialog.hintView.findViewById<TextView>(com.velmebex.common.R.id.hint_message).text.toString()

    /** Scans [van], which needs a photo: the photo entry shows, and a photo is taken through it. */
    private fun photograph(screen: InboundAttendanceFragment, van: String) {
        KeeperScreens.scan(screen, van)
        val photo = screen.requireView().findViewById<View>(R.id._image_base)
        // The scan is answered asynchronously, so the photo entry is polled for; the assert after
        // it fails the test if the entry never showed.
        waitLong { photo.isShown }
        assertTrue(photo.isShown)
        photo.performClick()
        AppTestSupport.takePhoto(screen.requireActivity())
    }

    @Test
    fun scannedVanIsCheckedIn() {
        val screen = KeeperScreens.openTile<InboundAttendanceFragment>(host = CarOperationActivity::class.java)
        KeeperScreens.scan(screen, "BKK0001")
        waitLong { ShadowDialog.getLatestDialog() is HintDialog }
        // The message is checked with contains because the plate is only part of its text.
        assertTrue(message(ShadowDialog.getLatestDialog() as HintDialog).contains("1AB-2345"))
        // The server must have marked the proof as checked in, and the screen's record list must
        // hold exactly one row.
        assertTrue(KeeperScreens.keeper(server).proofs["BKK0001"]!!.checkedIn)
        assertEquals(1, screen.requireView().findViewById<RecyclerView>(R.id.carOperateRecord).adapter!!.itemCount)
    }

    @Test
    fun vanCheckedInTwiceIsRefused() {
        // The proof is marked as checked in on the server before the screen opens, so this scan
        // meets the refusal; the expected message is matched word for word.
        KeeperScreens.keeper(server).proofs["BKK0001"]!!.checkedIn = true
        val screen = KeeperScreens.openTile<InboundAttendanceFragment>(host = CarOperationActivity::class.java)
        KeeperScreens.scan(screen, "BKK0001")
        waitLong { ShadowDialog.getLatestDialog() is HintDialog }
        assertEquals("Van 1AB-2345 has already checked in", message(ShadowDialog.getLatestDialog() as HintDialog))
    }

    @Test
    fun vanNeedingAPhotoIsCheckedInWithIt() {
        val screen = KeeperScreens.openTile<InboundAttendanceFragment>(host = CarOperationActivity::class.java)
        photograph(screen, "BKK0002")
        val confirm = screen.requireView().findViewById<View>(R.id.confirmInput_base)
        assertTrue(confirm.isEnabled)
        confirm.performClick()
        // The server changes this proof object in place, so the wait below polls checkedIn on the
        // same object.
        val proof = KeeperScreens.keeper(server).proofs["BKK0002"]!!
        waitLong { proof.checkedIn && ShadowDialog.getLatestDialog() is HintDialog }
        assertTrue("server saw ${server.paths()}", proof.checkedIn)
        assertTrue(message(ShadowDialog.getLatestDialog() as HintDialog).contains("2CD-3456"))
        // checkInImages values are keys into fleetPhotos, and single() also fails if more or fewer
        // than one image was attached; the stored bytes must not be empty.
        assertTrue(KeeperScreens.keeper(server).fleetPhotos[proof.checkInImages.values.single()]!!.isNotEmpty())
    }

    /** A check-in refused after its photo is up is sent again, with that photo, when confirm is pressed again. */
    @Test
    fun refusedCheckInIsSentAgainOnConfirm() {
        // The map is held directly so that the entry can be removed and put back partway through
        // the flow.
        val proofs = KeeperScreens.keeper(server).proofs
        val screen = KeeperScreens.openTile<InboundAttendanceFragment>(host = CarOperationActivity::class.java)
        photograph(screen, "BKK0002")
        val confirm = screen.requireView().findViewById<View>(R.id.confirmInput_base)
        // The van's record is missing at the server when confirm is first pressed.
        val proof = proofs.remove("BKK0002")!!
        confirm.performClick()
        // The test first waits for the attendance POST to reach the server, then pumps the main
        // looper for about a second so the refusal is handled before the state is read.
        waitLong { server.paths().any { it.startsWith("POST") && it.contains("inBound/attendance/") } }
        repeat(50) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
        // After the refusal, the photo already has its upload key but the proof is still not
        // checked in.
        assertTrue(screen.mPhotos.single().objectKey != null && !proof.checkedIn)
        // The same proof object goes back, so its checkedIn and checkInImages can be read after
        // the second confirm.
        proofs["BKK0002"] = proof
        confirm.performClick()
        waitLong { proof.checkedIn && ShadowDialog.getLatestDialog() is HintDialog }
        // The only check-in image is the key the photo got before the refusal, so the second
        // confirm sent that same key.
        assertEquals(listOf(screen.mPhotos.single().objectKey), proof.checkInImages.values.toList())
    }

    /** Photos taken before confirm go with one check-in: no second check-in is sent and refused. */
    @Test
    fun photosTakenBeforeConfirmGoWithOneCheckIn() {
        // This makes BKK0001 need a photo too, so both vans in the loop go through photograph.
        KeeperScreens.keeper(server).proofs["BKK0001"]!!.needPictures = true
        val screen = KeeperScreens.openTile<InboundAttendanceFragment>(host = CarOperationActivity::class.java)
        // Two vans that need a photo are scanned and photographed before confirm is pressed.
        for (van in listOf("BKK0002", "BKK0001")) {
            photograph(screen, van)
        }
        screen.requireView().findViewById<View>(R.id.confirmInput_base).performClick()
        // The test waits until every photo has a key and a dialog shows, then idles for about two
        // seconds so that any later attendance POST would have time to arrive before the count.
        waitLong { screen.mPhotos.all { it.objectKey != null } && ShadowDialog.getLatestDialog() is HintDialog }
        repeat(100) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
        // The server's path list is the failure message, and exactly one attendance POST may
        // appear.
        assertEquals(server.paths().toString(), 1, server.paths().count { it.startsWith("POST") && it.contains("inBound/attendance/") })
        // The message is checked against the screen's own licence-plate string rather than a fixed
        // plate.
        assertTrue(message(ShadowDialog.getLatestDialog() as HintDialog).contains(screen.getString(R.string.license_plate)))
    }
}
