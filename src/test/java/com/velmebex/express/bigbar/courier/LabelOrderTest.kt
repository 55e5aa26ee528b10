package com.velmebex.express.bigbar.courier

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.GridView
import android.widget.TextView
import com.google.gson.Gson
import com.velmebex.core.activity.ShellActivity
import com.velmebex.express.AppTestSupport
import com.velmebex.express.AppTestSupport.waitFor
import com.velmebex.express.bigbar.BaseQuickFragment
import com.velmebex.express.configuration.data.AddressTableItem
import com.velmebex.express.core.getFlashAppDatabase
import com.velmebex.express.courier.R
import com.velmebex.express.pickup.PickupActivity
import com.velmebex.express.pickup.type3.QuickPickDetailFragment
import com.velmebex.express.static_resource_lib.ConfigItemRaw
import com.velmebex.express.static_resource_lib.StaticResourceProvider
import com.velmebex.express.task.data.PickupData
import com.velmebex.stub.CourierServer
import com.velmebex.stub.ParcelToolEndpoints
import com.velmebex.stub.PickupEndpoints
import com.velmebex.widget.dialog.PostalInputDialog
import com.velmebex.widget.tabview.TabView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * Job 11, label orders of a quick (type 3) pickup: the pickup's detail screen loads the task from the stand-in, the
 * scan screen opens the label order for the scanned code (as BaseQuickFragment.createT3Task does), the courier fills
 * it (item type, weight, postal code, photos), the app prices it and submits it, and the stand-in keeps the parcel.
 */
@RunWith(RobolectricTestRunner::class)
class LabelOrderTest {
    private lateinit var server: CourierServer

    @Before
    fun logIn() {
        server = AppTestSupport.startServer()
        AppTestSupport.login(server)
        // The item types and the postal-code table, as the config resources fill them on a device.
        onWorker {
            StaticResourceProvider.getFlashStaticResourceDatabase().configItemDao().apply {
                clearAll()
                insertAll(listOf(ConfigItemRaw(id = 1, category_key = "article_category", zh = "Documents", th = "Documents"),
                    ConfigItemRaw(id = 4, category_key = "article_category", zh = "Clothes", th = "Clothes")))
            }
            getFlashAppDatabase().addressDao().apply {
                clearAll()
                insertAll(listOf(AddressTableItem("Thailand", "TH", "Chon Buri", "TH20", "Mueang Chon Buri", "TH2001",
                    "Bang Pla Soi", "TH200101", "20000")))
            }
        }
    }

    @After
    fun stopServer() = server.stop()

    /** The app's databases refuse the main thread, as on a device. */
    private fun onWorker(block: () -> Unit) = Thread(block).apply { start(); join() }

    /** The quick pickup 502 opened as a Task-tab row opens it, then a label order for [code] as the scan screen opens it. */
    private fun openLabelOrder(code: String): Pair<PickupActivity, AddLabelOrderFragment> {
        val fields = PickupEndpoints.of(server).pickups[502]!!.fields
        val task = Gson().fromJson(Gson().toJson(fields), PickupData::class.java)
        val intent = Intent(RuntimeEnvironment.getApplication(), PickupActivity::class.java)
            .putExtra(ShellActivity.FRAGMENT_KEY, QuickPickDetailFragment::class.java.canonicalName)
            .putExtra(ShellActivity.PARAMS_KEY, Bundle().apply {
                putString("task_id", "502")
                putSerializable("pickTaskDetail", task)
            })
        val activity = Robolectric.buildActivity(PickupActivity::class.java, intent).setup().get()
        waitFor { activity.mQuickPickupDetail != null }
        assertTrue(server.paths().contains("GET /api/courier/v1/t3/pickup/502/detail"))
        val order = AddLabelOrderFragment.newInstance().apply {
            arguments = Bundle().apply { putString(BaseQuickFragment.ORDER_ID_KEY, code) }
        }
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, order).commitNow()
        val typeChoose = order.requireView().findViewById<TabView>(R.id.typeChoose)
        waitFor { typeChoose.hasOnClickListeners() }
        return activity to order
    }

    private fun photo(name: String) = File.createTempFile(name, ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }.path

    /** Fills the order the way the courier does; the dialogs get what their own input views would hand on. */
    private fun fill(order: AddLabelOrderFragment) {
        val view = order.requireView()
        view.findViewById<TabView>(R.id.typeChoose).performClick()
        val types = ShadowDialog.getLatestDialog().findViewById<GridView>(R.id.gv_type)
        types.performItemClick(types.adapter.getView(0, null, types), 0, 0)
        WeightDismissListener(order).onDisMiss(1500, 20, 15, 10)
        // With a weight, the order asks for the postal code next.
        PostalInputDismissListener(order).onDismiss("20000", ShadowDialog.getLatestDialog() as PostalInputDialog)
        waitFor { order.mPostal != null }
        view.findViewById<EditText>(R.id.barCode).setText("TH0000LB0001")
        view.findViewById<EditText>(R.id.inputReceiverName).setText("Niran Chai")
        // What the parcel camera hands back: a photo of the parcel, then one of the label.
        order.onActivityResult(1, Activity.RESULT_OK, Intent().putExtra("image_path", photo("src")))
        order.onActivityResult(6, Activity.RESULT_OK, Intent().putExtra("image_path", photo("dst")))
    }

    @Test
    fun aFilledLabelOrderIsPricedAndSubmittedToThePickup() {
        val (activity, order) = openLabelOrder("TH0000LB0001")
        fill(order)
        val view = order.requireView()
        assertEquals("Documents", view.findViewById<TabView>(R.id.typeChoose).tvMiddle.text.toString())
        assertEquals("20000", view.findViewById<TabView>(R.id.bgAddress).tvMiddle.text.toString())
        assertTrue(server.paths().contains("GET /api/courier/v1/rate/restricted_rule"))
        val submit = view.findViewById<TextView>(R.id.quicklyPickSubmit)
        assertTrue(submit.isEnabled)

        submit.performClick()
        val tools = ParcelToolEndpoints.of(server)
        waitFor { tools.labelOrders.containsKey("TH0000LB0001") && !order.isAdded }
        val sent = tools.labelOrders["TH0000LB0001"]!!
        assertEquals(1500, sent.get("weight").asInt)
        assertEquals("20000", sent.get("dst_postal_code").asString)
        assertEquals(1, sent.get("article_category").asInt)
        assertEquals("Niran Chai", sent.get("dst_name").asString)
        assertEquals(1, PickupEndpoints.of(server).pickups[502]!!.collected.size)
        // Priced by the customer's rule: 1.5 kg and 45 cm of sides fall in its second step (up to 3 kg and 90 cm).
        val parcel = PickupEndpoints.of(server).pickups[502]!!.collected[0]
        assertEquals(if (sent.get("same_province").asInt == 1) 4000 else 6000, parcel["parcel_amount"])
        // The pickup on the phone now counts the new parcel, and the order screen has closed.
        assertEquals("TH0000LB0001", activity.mQuickPickupDetail!!.collected_parcels[0].pno)
        assertFalse(order.isAdded)
    }

    @Test
    fun weightBeforeItemTypeAsksForTheTypeAndOpensNoDialog() {
        val (_, order) = openLabelOrder("TH0000LB0002")
        val before = ShadowDialog.getLatestDialog()
        order.requireView().findViewById<TabView>(R.id.chooseWeight).performClick()
        assertEquals(order.getString(R.string.please_select_type), ShadowToast.getTextOfLatestToast())
        assertEquals(before, ShadowDialog.getLatestDialog())
        assertFalse(order.requireView().findViewById<TextView>(R.id.quicklyPickSubmit).isEnabled)
    }
}
