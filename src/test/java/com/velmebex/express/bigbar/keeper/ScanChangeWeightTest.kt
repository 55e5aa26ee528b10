package com.velmebex.express.bigbar.keeper

import com.velmebex.express.StandInRule
import com.velmebex.express.AppTestSupport
import android.view.View
import android.widget.ListView
import com.lzy.imagepicker.ImagePicker
import com.velmebex.express.pickup.PickupScreens
import com.velmebex.express.upload.NumericAddressShadow
import com.velmebex.express.weight.KeepChangeImageFragment
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.robolectric.annotation.Config
import com.velmebex.express.bigbar.keeper.KeeperScreens.waitLong
import com.velmebex.express.courier.R
import com.velmebex.express.weight.KeeperChangeWeightFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import com.velmebex.express.weight.WeightInputDialog

/** The keeper re-weighs a parcel (tile "fucheng" opens ScanChangeWeightFragment, a row opens KeeperChangeWeightFragment). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NumericAddressShadow::class])
class ScanChangeWeightTest {
    @get:Rule val standIn = StandInRule(KeeperScreens::loginKeeper)
    private val server get() = standIn.server

    /** Scans the parcel, then taps its weight as the row does: the weight screen opens for it. */
    private fun openWeighing(): ScanChangeWeightFragment {
        val screen = KeeperScreens.openTile<ScanChangeWeightFragment>()
        KeeperScreens.scan(screen, "TH0002B")
        waitLong { screen.scanList.isNotEmpty() }
        assertEquals("server saw ${server.paths()}", 1, screen.scanList.size)
        val list = screen.requireView().findViewById<ListView>(R.id.lv_change)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, list.measuredHeight)
        list.getChildAt(0).findViewById<View>(R.id.weightText).performClick()
        KeeperScreens.find<KeeperChangeWeightFragment>(screen.requireActivity())
        return screen
    }

    /** A new weight asks for a photo of the scale: confirm waits for one, and the weight goes with the uploaded photo. */
    @Test
    fun newWeightIsStoredWithItsPhotoAndShownInTheList() {
        // The picker is one per JVM: as after a start, this is the first photo screen, so no screen has set its loader.
        ImagePicker.getInstance().imageLoader = null
        val screen = openWeighing()
        // The keeper types 2.5 kg and 30 x 20 x 10 cm on the weight and size dialogs.
        PickupScreens.weigh("2.5", 30, 20, 10)
        val photos = KeeperScreens.find<KeepChangeImageFragment>(screen.requireActivity()).requireView()
        val confirm = photos.findViewById<View>(R.id._confirm)
        assertFalse(confirm.isEnabled)
        // The add cell opens the picker's camera, which takes the picture.
        PickupScreens.clickRow(photos.findViewById(R.id._upload_recy), 0)
        AppTestSupport.takePhoto(screen.requireActivity())
        assertTrue(confirm.isEnabled)
        confirm.performClick()
        waitLong { screen.scanList[0].store_keeper_weight == 2500 }
        assertEquals("server saw ${server.paths()}", 2500, screen.scanList[0].store_keeper_weight)
        val parcel = KeeperScreens.keeper(server).parcels["TH0002B"]!!
        assertEquals(2500, parcel.keeperWeight)
        assertEquals(1, parcel.keeperImages.size)
        assertTrue(KeeperScreens.keeper(server).fleetPhotos[parcel.keeperImages[0]]!!.isNotEmpty())
    }

    /** The weight keypad takes no weight over 50 kg: it says so, stays open, and nothing is sent. */
    @Test
    fun weightOverTheLimitIsRefused() {
        val screen = openWeighing()
        AppTestSupport.waitFor { ShadowDialog.getLatestDialog() is WeightInputDialog }
        val keypad = ShadowDialog.getLatestDialog().findViewById<View>(R.id.inputView)
        PickupScreens.type(keypad, "60")
        keypad.findViewById<View>(R.id.inputOk).performClick()
        assertEquals(screen.getString(R.string.the_current_package_weights_check, "50"), ShadowToast.getTextOfLatestToast())
        assertTrue(ShadowDialog.getLatestDialog() is WeightInputDialog && ShadowDialog.getLatestDialog().isShowing)
        assertNull(KeeperScreens.keeper(server).parcels["TH0002B"]!!.keeperWeight)
        assertNull(screen.scanList[0].store_keeper_weight)
    }

    /** A parcel the server does not know is refused as missing, and nothing is listed. */
    @Test
    fun unknownParcelIsRefused() {
        val screen = KeeperScreens.openTile<ScanChangeWeightFragment>()
        KeeperScreens.scan(screen, "TH9999Z")
        waitLong { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Parcel TH9999Z not found", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.scanList.isEmpty())
    }
}
