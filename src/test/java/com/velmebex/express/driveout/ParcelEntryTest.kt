/*
 * Drives the courier's parcel search screen in Robolectric against a local courier server, which
 * each test starts and logs into beforehand and stops afterwards. One test feeds a number through
 * KeeperScreens.scan. The other types the number into the manual entry screen, picks a reason and
 * attaches a photo. Both tests then wait until the base info row, read by shows, holds the number,
 * and check what the server received.
 */
package com.velmebex.express.driveout

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.velmebex.express.AppTestSupport
import com.velmebex.express.bigbar.InputOrderIdUploadFragment
import com.velmebex.express.bigbar.courier.SearchParcelFragment
import com.velmebex.express.bigbar.keeper.KeeperScreens
import com.velmebex.express.courier.R
import com.velmebex.express.upload.NumericAddressShadow
import com.velmebex.express.pickup.PickupScreens
import com.velmebex.stub.CourierServer
import com.velmebex.stub.ParcelToolEndpoints
import com.velmebex.widget.flowlayout.TagFlowLayout
import com.velmebex.widget.titlebar.TitleBar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * The courier's parcel search (tile "chajian", a BaseScanFragment): a parcel number read by the camera
 * (ScanKit's RemoteView on the device's camera), and one typed by hand with a photo uploaded to the stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NumericAddressShadow::class])
class ParcelEntryTest {
    private lateinit var server: CourierServer
    /**
     * One parcel number serves as the input, as the expected text on the screen and as the path
     * segment expected on the server.
     */
    private val pno = "TH01011ABC1A"

    @Before
    fun logIn() {
        // The server is started first because login is handed this instance.
        server = AppTestSupport.startServer()
        AppTestSupport.login(server)
    }

    @After
    fun stopServer() = server.stop()

    /**
     * Looks up tv_middle inside the baseInfoText view, not the whole fragment, so a same-named
     * view elsewhere on the screen is not read.
     */
    private fun shows(screen: SearchParcelFragment) =
        screen.requireView().findViewById<View>(R.id.baseInfoText).findViewById<TextView>(R.id.tv_middle).text.toString()

    @Test
    fun cameraReadsTheLabelIntoTheScreen() {
        val screen = KeeperScreens.openTile<SearchParcelFragment>()
        // The scan button shows, so the label is read by the camera (a preview frame of its Code 128 bars).
        assertEquals(View.VISIBLE, screen.requireView().findViewById<View>(R.id.toScan).visibility)
        KeeperScreens.scan(screen, pno)

        // The search finishes asynchronously, so the test polls until the row shows the number,
        // then asserts it explicitly.
        KeeperScreens.waitLong { shows(screen) == pno }
        assertEquals(pno, shows(screen))
        // Proves the text came from a server lookup: the find_v0 request carried the scanned
        // number in its path.
        assertTrue(server.paths().contains("GET /api/courier/v1/parcels/$pno/find_v0"))
        // The scan button stays visible after a result, so another label can be scanned.
        assertEquals(View.VISIBLE, screen.requireView().findViewById<View>(R.id.toScan).visibility)
    }

    @Test
    fun numberTypedWithAPhotoIsUploadedAndSearched() {
        // Waits for the parcel_scan_manual_import_category config with the value 2 before the
        // screen opens, because the reason tags waited for below are expected to number two.
        PickupScreens.waitForConfig("parcel_scan_manual_import_category", 2)
        val screen = KeeperScreens.openTile<SearchParcelFragment>()
        val activity = screen.requireActivity() as FragmentActivity
        // The title bar's right text opens the manual entry screen, which is then found in the
        // same activity.
        screen.requireView().findViewById<TitleBar>(R.id.titleBar).tvRight.performClick()
        val input = KeeperScreens.find<InputOrderIdUploadFragment>(activity)
        assertEquals("Parcel number", input.requireView().findViewById<TitleBar>(R.id.input_order_title).tvTitle.text.toString())
        assertEquals("Please enter the parcel number.", input.requireView().findViewById<EditText>(R.id.edt_input_order).hint.toString())
        assertEquals("Enter a remark", input.requireView().findViewById<EditText>(R.id.inputRemark).hint.toString())
        input.requireView().findViewById<EditText>(R.id.edt_input_order).setText(pno)
        val reasons = input.requireView().findViewById<TagFlowLayout>(R.id.inputMark)
        // The reason tags appear after the screen opens, so the test waits for both before
        // clicking the first.
        AppTestSupport.waitFor { reasons.childCount == 2 }
        reasons.getChildAt(0).performClick()
        // The add tile opens the picker's camera, which takes the photo of the label.
        PickupScreens.clickRow(input.requireView().findViewById(R.id._phone_recy), 0)
        // takePhoto answers the camera request that the add tile started, so the picker receives a
        // photo.
        AppTestSupport.takePhoto(activity)
        val confirm = input.requireView().findViewById<TextView>(R.id.tv_input_confrim)
        // With the number, a reason and a photo set, the test expects confirm to be enabled.
        assertTrue(confirm.isEnabled)
        confirm.performClick()

        KeeperScreens.waitLong { shows(screen) == pno }
        // The message carries the latest toast, so a failure shows any error the screen reported.
        assertEquals("toast ${ShadowToast.getTextOfLatestToast()}", pno, shows(screen))
        val uploads = ParcelToolEndpoints.of(server).uploads
        // Exactly one upload, the photo: its key starts with manual_import/ and ends in .jpg, and
        // its bytes are not empty.
        assertEquals(1, uploads.size)
        assertTrue(uploads.keys.single().startsWith("manual_import/") && uploads.keys.single().endsWith(".jpg"))
        assertTrue(uploads.values.single().isNotEmpty())
    }
}
