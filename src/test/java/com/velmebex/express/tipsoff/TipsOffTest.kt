package com.velmebex.express.tipsoff

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.widget.EditText
import com.lzy.imagepicker.bean.ImageItem
import com.velmebex.express.bigbar.InputOrderIdUploadFragment
import com.velmebex.express.pickup.PickupScreens
import com.velmebex.widget.flowlayout.TagFlowLayout
import com.velmebex.widget.titlebar.TitleBar
import org.robolectric.Shadows.shadowOf
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.express.AppTestSupport
import com.velmebex.express.courier.R
import com.velmebex.express.static_resource_lib.StaticResourceProvider
import com.velmebex.stub.ParcelToolEndpoints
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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * Job 32 (report a violation) from the courier's "tips_off" tile: ChooseTipsScanFragment takes the parcel number,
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
    fun waitForConfig() {
        StaticResourceProvider.getFlashStaticResourceDatabase().configItemDao()
            .let { dao -> AppTestSupport.waitForRows(3) { dao.queryByKey("violate_rules_type_category") } }
        PickupScreens.waitForConfig("parcel_scan_manual_import_category", 2)
    }

    private fun open() = MainPartSupport.openInShell(ChooseTipsScanFragment::class.java)

    private fun top(activity: SupportActivity) = activity.topFragment

    /**
     * Types a parcel number as the courier does: the title bar's right button opens the manual-entry screen, which
     * takes the number, a reason and a photo of the label from the camera; its confirm hands the number back.
     */
    private fun enter(fragment: SupportFragment, pno: String) {
        val activity = fragment.requireActivity() as SupportActivity
        fragment.requireView().findViewById<TitleBar>(R.id.titleBar).tvRight.performClick()
        AppTestSupport.waitFor { top(activity) is InputOrderIdUploadFragment && top(activity).view != null }
        val input = top(activity).requireView()
        input.findViewById<EditText>(R.id.edt_input_order).setText(pno)
        val reasons = input.findViewById<TagFlowLayout>(R.id.inputMark)
        AppTestSupport.waitFor { reasons.childCount == 2 }
        reasons.getChildAt(0).performClick()
        PickupScreens.clickRow(input.findViewById(R.id._phone_recy), 0)
        val camera = shadowOf(activity).nextStartedActivityForResult
        val label = File(RuntimeEnvironment.getApplication().cacheDir, "label-$pno.jpg")
        label.outputStream().use { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK,
            Intent().putExtra("extra_result_items", arrayListOf(ImageItem().apply { path = label.path })))
        input.findViewById<TextView>(R.id.tv_input_confrim).performClick()
        AppTestSupport.waitFor { top(activity) !is InputOrderIdUploadFragment }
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
        val photo = File(RuntimeEnvironment.getApplication().cacheDir, "tips.jpg").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        // The add tile offers the camera; the camera hands back the picture.
        sheet.photoView.run { measure(0, 0); layout(0, 0, 1000, 400); getChildAt(0).performClick() }
        sheet.takePhotoResult(photo.path, null)
        sheet.requireView().findViewById<View>(R.id._confirm).performClick()
        AppTestSupport.waitFor { tools.reports.isNotEmpty() }

        assertEquals(1, tools.reports.size)
        assertEquals("more_ticket", tools.reports[0]["type"])
        assertEquals("TH01011ABC1A", tools.reports[0]["pno"])
        assertTrue((tools.reports[0]["body"] as String).contains("TH01011ABC2B"))
        val photos = tools.uploads.filterKeys { it.startsWith("violate/") }
        assertEquals(1, photos.size)
        assertEquals(64, photos.values.first().size)
    }

    @Test
    fun aNumberOver20CharactersIsRefusedOnTheSheet() {
        val activity = open()
        enter(top(activity), "TH01011ABC1A")
        AppTestSupport.waitFor { top(activity) is ChooseTipOffFragment && top(activity).view?.findViewById<RecyclerView>(R.id._recy)?.adapter?.itemCount == 3 }
        PickupScreens.clickRow(top(activity).requireView().findViewById(R.id._recy), 2)
        top(activity).requireView().findViewById<View>(R.id._confirm).performClick()
        AppTestSupport.waitFor { top(activity) is MultipleSheetFragment }
        val sheet = top(activity) as MultipleSheetFragment
        enter(sheet, "TH0101123456789012345")
        ShadowLooper.idleMainLooper()
        assertEquals(sheet.getString(R.string.order_id_limit_20), ShadowToast.getTextOfLatestToast())
        assertTrue(sheet.mPnoList.isEmpty())
        assertEquals(0, server.paths().count { it.contains("violate/") })
    }
}
