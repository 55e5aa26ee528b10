package com.velmebex.express.claim_parcel

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.GridView
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.stub.ParcelToolEndpoints
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowDialog
import com.velmebex.express.AppTestSupport
import com.velmebex.express.bigbar.keeper.KeeperScreens
import com.velmebex.express.courier.R
import com.velmebex.express.main.CourierShellActivity
import com.velmebex.widget.tabview.TabView
import me.yokeyword.fragmentation.SupportActivity
import com.velmebex.express.upload.NumericAddressShadow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import com.velmebex.express.StandInRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import com.velmebex.express.pickup.PickupScreens
import org.robolectric.annotation.Config
import com.velmebex.express.user.UserDataServiceFileImpl
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Claiming an unlabelled parcel from the courier's "claim_parcel" tile: ClaimParcelFragment takes the
 * headless-parcel label, the server tells where it was found (headless/{hno}/find_area), and the claim form opens in
 * a new shell with that area.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NumericAddressShadow::class])
class ClaimParcelTest {
    @get:Rule val standIn = StandInRule()
    private val server get() = standIn.server
    private val tools get() = AppTestSupport.part<ParcelToolEndpoints>(server)

    private fun open(): SupportActivity = Robolectric.buildActivity(CourierShellActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), CourierShellActivity::class.java)
            .putExtra("fragment_class_name", ClaimParcelFragment::class.java.canonicalName)).setup().get()

    /** The scan screen's camera reads the label. */
    private fun enter(activity: SupportActivity, code: String) = KeeperScreens.scan(activity.topFragment as ClaimParcelFragment, code)

    @Test
    fun claimOfAScannedLabelIsSentWithItsPhoto() {
        val activity = open()
        enter(activity, "HL000123")
        var next: Intent? = null
        AppTestSupport.waitFor { next = next ?: shadowOf(activity).nextStartedActivity; next != null }
        assertEquals(ClaimFragment::class.java.canonicalName, next!!.getStringExtra("fragment_class_name"))
        val params = next!!.getBundleExtra("params")!!
        assertEquals("HL000123", params.getString("packNubm"))

        val claim = Robolectric.buildActivity(CourierShellActivity::class.java, next).setup().get()
        // Found where the courier works: the area is the courier's store.
        val store = UserDataServiceFileImpl.getInstance().getUserInfo()!!.store_id
        assertEquals(store, claim.findViewById<TabView>(R.id.tab_discovery_area).tvMiddle.text.toString())

        // Fill the form: weight and size (typed on the weighing dialogs), packing (the bottom sheet), a photo (the picker's
        // camera), a remark and one product (typed on the product screen); then confirm.
        claim.findViewById<View>(R.id.tab_weight).performClick()
        PickupScreens.weigh("1.2", 30, 20, 10)
        claim.findViewById<View>(R.id.tab_type).performClick()
        val sheet = ShadowDialog.getLatestDialog().findViewById<GridView>(R.id.gv_type)
        sheet.performItemClick(null, 0, 0)
        // The add tile offers the camera and the album; the picker's camera takes the picture.
        claim.findViewById<RecyclerView>(R.id._phone_recy).run { measure(0, 0); layout(0, 0, 1000, 400); getChildAt(0).performClick() }
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<View>(R.id.btn_take_photo).performClick()
        AppTestSupport.takePhoto(claim)
        claim.findViewById<EditText>(R.id.inputRemark).setText("Brown box, no label")
        claim.findViewById<View>(R.id.btn_add).performClick()
        AppTestSupport.waitFor { claim.topFragment is AddProductFragment }
        claim.findViewById<EditText>(R.id.edit_product_name).setText("Shoes")
        claim.findViewById<EditText>(R.id.edit_product_brand).setText("Acme")
        claim.findViewById<EditText>(R.id.edit_product_num).setText("1")
        claim.findViewById<View>(R.id._save_product).performClick()
        AppTestSupport.waitFor { claim.topFragment is ClaimFragment }
        val confirm = claim.findViewById<View>(R.id._confirm)
        assertTrue(confirm.isEnabled)
        confirm.performClick()
        AppTestSupport.waitFor { tools.claims.isNotEmpty() }

        assertEquals(1, tools.claims.size)
        val sent = tools.claims[0]
        assertEquals("HL000123", sent.get("hno").asString)
        assertEquals(1200, sent.get("weight").asInt)
        assertEquals(store, sent.get("find_area_category").asString)
        assertEquals(1, tools.uploads.size)
    }

    @Test
    fun anInvalidLabelIsRefusedAndNothingOpens() {
        val activity = open()
        enter(activity, "HL12")
        AppTestSupport.waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Invalid headless number: HL12", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
