package com.velmebex.express.bigbar.keeper

import com.velmebex.express.StandInRule
import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ListView
import com.lzy.imagepicker.bean.ImageItem
import com.velmebex.express.pickup.PickupScreens
import com.velmebex.express.upload.NumericAddressShadow
import com.velmebex.express.weight.KeepChangeImageFragment
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import com.velmebex.express.bigbar.adapter.ChangeWeightAdapter
import com.velmebex.express.bigbar.keeper.KeeperScreens.waitLong as waitFor
import com.velmebex.express.courier.R
import com.velmebex.express.task.data.WeightData
import com.velmebex.express.weight.KeeperChangeWeightFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Job 42: the keeper re-weighs a parcel (tile "fucheng" opens ScanChangeWeightFragment, a row opens KeeperChangeWeightFragment). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NumericAddressShadow::class])
class ScanChangeWeightTest {
    @get:Rule val standIn = StandInRule(KeeperScreens::loginKeeper)
    private val server get() = standIn.server

    /** Scans the parcel, then taps its weight as the row does: the weight screen opens for it. */
    private fun openWeighing(): Pair<ScanChangeWeightFragment, KeeperChangeWeightFragment> {
        val screen = KeeperScreens.openTile<ScanChangeWeightFragment>()
        screen.scanResult("TH0002B", true)
        waitFor { screen.scanList.isNotEmpty() }
        assertEquals("server saw ${server.paths()}", 1, screen.scanList.size)
        val list = screen.requireView().findViewById<ListView>(R.id.lv_change)
        (list.adapter as ChangeWeightAdapter).changeWeightListener!!.changeWeight(0)
        return screen to KeeperScreens.find<KeeperChangeWeightFragment>(screen.requireActivity())
    }

    /** A new weight asks for a photo of the scale: confirm waits for one, and the weight goes with the uploaded photo. */
    @Test
    fun newWeightIsStoredWithItsPhotoAndShownInTheList() {
        val (screen, _) = openWeighing()
        // The keeper types 2.5 kg and 30 x 20 x 10 cm on the weight and size dialogs.
        PickupScreens.weigh("2.5", 30, 20, 10)
        val activity = screen.requireActivity()
        val photos = KeeperScreens.find<KeepChangeImageFragment>(activity).requireView()
        val confirm = photos.findViewById<View>(R.id._confirm)
        assertFalse(confirm.isEnabled)
        // The add cell opens the camera, which hands back the picture.
        PickupScreens.clickRow(photos.findViewById(R.id._upload_recy), 0)
        val camera = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK,
            Intent().putExtra("extra_result_items", arrayListOf(ImageItem().apply { path = KeeperScreens.photo("scale.jpg").path })))
        assertTrue(confirm.isEnabled)
        confirm.performClick()
        waitFor { screen.scanList[0].store_keeper_weight == 2500 }
        assertEquals("server saw ${server.paths()}", 2500, screen.scanList[0].store_keeper_weight)
        val parcel = KeeperScreens.keeper(server).parcels["TH0002B"]!!
        assertEquals(2500, parcel.keeperWeight)
        assertEquals(1, parcel.keeperImages.size)
        assertTrue(KeeperScreens.keeper(server).fleetPhotos[parcel.keeperImages[0]]!!.isNotEmpty())
    }

    @Test
    fun weightOverTheLimitIsRefused() {
        val (screen, weighing) = openWeighing()
        weighing.changeWeight(WeightData(60000, 10, 20, 30), false)
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("The weight is over 50 kg", ShadowToast.getTextOfLatestToast())
        assertNull(KeeperScreens.keeper(server).parcels["TH0002B"]!!.keeperWeight)
        assertNull(screen.scanList[0].store_keeper_weight)
    }

    /** A parcel the server does not know is refused as missing, and nothing is listed. */
    @Test
    fun unknownParcelIsRefused() {
        val screen = KeeperScreens.openTile<ScanChangeWeightFragment>()
        screen.scanResult("TH9999Z", true)
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Parcel TH9999Z not found", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.scanList.isEmpty())
    }
}
