package com.velmebex.express.tipsoff

import android.widget.EditText
import com.velmebex.express.bigbar.OrderIdInputFragment
import com.velmebex.express.pickup.PickupScreens
import com.velmebex.widget.titlebar.TitleBar
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.express.AppTestSupport
import com.velmebex.express.courier.R
import com.velmebex.express.static_resource_lib.StaticResourceProvider
import com.velmebex.stub.ParcelToolEndpoints
import com.velmebex.stub.PickupEndpoints
import android.widget.CheckBox
import me.yokeyword.fragmentation.SupportActivity
import me.yokeyword.fragmentation.SupportFragment
import com.velmebex.express.upload.NumericAddressShadow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import com.velmebex.express.StandInRule
import com.velmebex.express.main.MainPartSupport
import com.google.gson.JsonParser
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * Reporting a violation from the courier's "tips_off" tile: ChooseTipsScanFragment takes the parcel number,
 * ChooseTipOffFragment the kind of violation (from the config resource's violate_rules_type_category), and
 * MultipleSheetFragment the other parcel numbers and a photo; the photo goes to the OSS address the server hands
 * out and the report to violate/parcels/more_ticket.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NumericAddressShadow::class])
class TipsOffTest {
    @get:Rule val standIn = StandInRule()
    private val server get() = standIn.server
    private val tools get() = AppTestSupport.part<ParcelToolEndpoints>(server)

    /** The violation kinds come with the config file that the login screen downloads (configuration/resource). */
    @Before
    fun waitForViolationKinds() {
        StaticResourceProvider.getFlashStaticResourceDatabase().configItemDao()
            .let { dao -> AppTestSupport.waitForRows(3) { dao.queryByKey("violate_rules_type_category") } }
    }

    private fun open() = MainPartSupport.openInShell(ChooseTipsScanFragment::class.java)

    private fun top(activity: SupportActivity) = activity.topFragment

    /** Types a parcel number as the courier does: the title bar's right button opens the number screen, whose confirm hands it back. */
    private fun enter(fragment: SupportFragment, pno: String) {
        val activity = fragment.requireActivity() as SupportActivity
        fragment.requireView().findViewById<TitleBar>(R.id.titleBar).tvRight.performClick()
        AppTestSupport.waitFor { top(activity) is OrderIdInputFragment && top(activity).view != null }
        val input = top(activity).requireView()
        // No title or hint of the caller's: the layout's own for a parcel number show.
        assertEquals("Parcel number", input.findViewById<TitleBar>(R.id.input_order_title).tvTitle.text.toString())
        assertEquals("Please enter the parcel number.", input.findViewById<EditText>(R.id.edt_input_order).hint.toString())
        input.findViewById<EditText>(R.id.edt_input_order).setText(pno)
        input.findViewById<TextView>(R.id.tv_input_confrim).performClick()
        AppTestSupport.waitFor { top(activity) !is OrderIdInputFragment }
    }

    /** Scans [pno] on a new tips-off screen, picks the kind in [row] and confirms; returns the activity. */
    private fun report(pno: String, row: Int): SupportActivity {
        val activity = open()
        enter(top(activity), pno)
        AppTestSupport.waitFor { top(activity) is ChooseTipOffFragment && top(activity).view?.findViewById<RecyclerView>(R.id._recy)?.adapter?.itemCount == 3 }
        PickupScreens.clickRow(top(activity).requireView().findViewById(R.id._recy), row)
        top(activity).requireView().findViewById<View>(R.id._confirm).performClick()
        return activity
    }

    @Test
    fun moreTicketsReportUploadsThePhotoAndReportsTheParcels() {
        val activity = open()
        enter(top(activity), "TH01011ABC1A")
        AppTestSupport.waitFor { top(activity) is ChooseTipOffFragment && top(activity).view?.findViewById<RecyclerView>(R.id._recy)?.adapter?.itemCount == 3 }
        val choose = top(activity).requireView()
        val list = choose.findViewById<RecyclerView>(R.id._recy)
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        // The kinds that the config file lists, by their text.
        assertEquals(listOf("Unqualified package", "Over size", "More tickets"), (0..2).map {
            list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id._text).text.toString() })
        // Confirm waits for a kind.
        assertFalse(choose.findViewById<View>(R.id._confirm).isEnabled)
        list.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        assertTrue(choose.findViewById<View>(R.id._confirm).isEnabled)
        choose.findViewById<View>(R.id._confirm).performClick()
        AppTestSupport.waitFor { top(activity) is MultipleSheetFragment }

        val sheet = top(activity) as MultipleSheetFragment
        enter(sheet, "th01011abc2b")
        assertFalse(sheet.requireView().findViewById<View>(R.id._confirm).isEnabled)
        // The add tile offers the camera and the album; the picker's camera takes the picture.
        sheet.photoView.run { measure(0, 0); layout(0, 0, 1000, 400); getChildAt(0).performClick() }
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<View>(R.id.btn_take_photo).performClick()
        AppTestSupport.takePhoto(activity)
        sheet.requireView().findViewById<View>(R.id._confirm).performClick()
        // The screen closes once the report is taken, so no toast of it falls into the next test.
        AppTestSupport.waitFor { activity.isFinishing }

        assertEquals(1, tools.reports.size)
        assertEquals("more_ticket", tools.reports[0]["type"])
        assertEquals("TH01011ABC1A", tools.reports[0]["pno"])
        assertTrue((tools.reports[0]["body"] as String).contains("TH01011ABC2B"))
        assertEquals(1, tools.uploads.size)
        assertTrue(tools.uploads.values.first().isNotEmpty())
    }

    /** Over size, for a parcel collected on a pickup: the screen shows its weight and size, and takes the report with a photo. */
    @Test
    fun overSizeShowsAndReportsAParcelCollectedOnAPickup() {
        AppTestSupport.part<PickupEndpoints>(server).collect(501, "TH0000OS0001", 2500)
            .putAll(mapOf("store_length" to 30, "store_width" to 20, "store_height" to 10))
        val activity = report("TH0000OS0001", 1)
        AppTestSupport.waitFor { top(activity) is OverWeightFragment }
        val screen = top(activity) as OverWeightFragment
        val shown = screen.requireView().findViewById<TextView>(R.id._weight_size)
        AppTestSupport.waitFor { shown.text.isNotEmpty() }
        assertEquals("2.50KG/20*30*10", shown.text.toString())
        reportWeight(activity, screen, "3")
        assertEquals(listOf("over_size", "TH0000OS0001"), listOf(tools.reports[0]["type"], tools.reports[0]["pno"]))
    }

    /** An over-weight of 1.15 kg is reported as 115 hundredths of a kg, the weight the courier typed. */
    @Test
    fun overWeightWithTwoDecimalsIsReportedAsTyped() {
        val activity = report("TH01011ABC1A", 1)
        AppTestSupport.waitFor { top(activity) is OverWeightFragment }
        val screen = top(activity) as OverWeightFragment
        reportWeight(activity, screen, "1.15")
        assertEquals("over_size", tools.reports[0]["type"])
        assertEquals(115, JsonParser.parseString(tools.reports[0]["body"] as String).asJsonObject["weight"].asInt)
    }

    /** Over size, for a parcel of the parcel tools: its detail's numbers are numbers, so its weight and size show and nothing toasts. */
    @Test
    fun overSizeShowsAParcelOfTheParcelTools() {
        tools.parcels["TH01011ABC1A"]!!.putAll(mapOf("store_length" to 30, "store_width" to 20, "store_height" to 10))
        val activity = report("TH01011ABC1A", 1)
        AppTestSupport.waitFor { top(activity) is OverWeightFragment }
        val shown = top(activity).requireView().findViewById<TextView>(R.id._weight_size)
        AppTestSupport.waitFor { shown.text.isNotEmpty() || ShadowToast.getTextOfLatestToast() != null }
        assertEquals(listOf("1.20KG/20*30*10", null), listOf(shown.text.toString(), ShadowToast.getTextOfLatestToast()))
    }

    @Test
    fun aNumberOver20CharactersIsRefusedOnTheSheet() {
        val activity = report("TH01011ABC1A", 2)
        AppTestSupport.waitFor { top(activity) is MultipleSheetFragment }
        val sheet = top(activity) as MultipleSheetFragment
        enter(sheet, "TH0101123456789012345")
        ShadowLooper.idleMainLooper()
        assertEquals(sheet.getString(R.string.order_id_limit_20), ShadowToast.getTextOfLatestToast())
        assertTrue(sheet.mPnoList.isEmpty())
        assertEquals(0, server.paths().count { it.contains("violate/") })
    }

    /** Ticks the weight, types [kg], takes the photo from the photo tile and confirms: the screen closes. */
    private fun reportWeight(activity: SupportActivity, screen: OverWeightFragment, kg: String) {
        screen.requireView().findViewById<CheckBox>(R.id._check_weight).isChecked = true
        screen.requireView().findViewById<EditText>(R.id._weight_edit).setText(kg)
        screen.photoView.run { measure(0, 0); layout(0, 0, 1000, 400); getChildAt(0).performClick() }
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<View>(R.id.btn_take_photo).performClick()
        AppTestSupport.takePhoto(activity)
        screen.requireView().findViewById<View>(R.id._confirm).performClick()
        AppTestSupport.waitFor { activity.isFinishing }
    }
}
