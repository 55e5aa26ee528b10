package com.velmebex.express.bigbar.material

import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.express.AppTestSupport
import com.velmebex.express.courier.R
import com.velmebex.express.static_resource_lib.StaticResourceProvider
import com.velmebex.stub.ParcelToolEndpoints
import me.yokeyword.fragmentation.SupportActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import com.velmebex.express.StandInRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/**
 * Selling packing material from the courier's "sell_material" tile: SellMaterialActivity opens the sales record
 * (staff/material/desc); with no sale yet it goes on to the sell screen, which lists the materials of the config
 * resource; choosing one and confirming posts staff/material/sold, and the sale's detail is shown.
 */
@RunWith(RobolectricTestRunner::class)
class SellMaterialTest {
    @get:Rule val standIn = StandInRule()
    private val server get() = standIn.server
    private val tools get() = AppTestSupport.part<ParcelToolEndpoints>(server)

    /** The materials on sale (Box S, Plastic bag) come with the config file that the login screen downloads. */
    @Before
    fun waitForMaterials() = StaticResourceProvider.getFlashStaticResourceDatabase().materialDao()
        .let { dao -> AppTestSupport.waitForRows(2) { dao.queryByType() } }

    private fun open(): SupportActivity = Robolectric.buildActivity(SellMaterialActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), SellMaterialActivity::class.java)
            .putExtra("fragment_class_name", SellMaterialRecordFragment::class.java.canonicalName)).setup().get()

    @Test
    fun sellingABoxRecordsTheSaleAndShowsIt() {
        val activity = open()
        // No sale yet today: the record screen goes straight on to the sell screen.
        AppTestSupport.waitFor { activity.topFragment is SellMaterialFragment && (activity.topFragment as SellMaterialFragment).mAdapter.itemCount == 2 }
        val sell = activity.topFragment as SellMaterialFragment
        val list = sell.requireView().findViewById<RecyclerView>(R.id.materialRecycler)
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        val confirm = sell.requireView().findViewById<View>(R.id.confirmBtn)
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<CheckBox>(R.id.materialCheck).performClick()
        assertEquals(1500L, sell.mAdapter.totalMoney)
        assertTrue(confirm.isEnabled)
        confirm.performClick()
        // The confirm dialog's left button sells.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_left).performClick()
        AppTestSupport.waitFor { tools.sales.isNotEmpty() && activity.topFragment is MaterialDetailFragment }

        assertEquals(1, tools.sales.size)
        assertEquals(1500, tools.sales[0]["total_amount"])
        assertEquals(1, tools.sales[0]["total_number"])
        assertTrue(activity.topFragment is MaterialDetailFragment)
        // The sale's detail names the material as the config file does.
        val detail = (activity.topFragment as MaterialDetailFragment).requireView().findViewById<RecyclerView>(R.id.materialRecycler)
        AppTestSupport.waitFor { (detail.adapter?.itemCount ?: 0) > 0 }
        detail.measure(0, 0); detail.layout(0, 0, 1000, 2000)
        assertEquals("Box S", detail.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.materialName).text.toString())
    }

    @Test
    fun nothingChosenCannotBeSold() {
        val activity = open()
        AppTestSupport.waitFor { activity.topFragment is SellMaterialFragment && (activity.topFragment as SellMaterialFragment).mAdapter.itemCount == 2 }
        val sell = activity.topFragment as SellMaterialFragment
        assertFalse(sell.requireView().findViewById<View>(R.id.confirmBtn).isEnabled)
        assertTrue(server.paths().none { it.contains("staff/material/sold") })
    }
}
