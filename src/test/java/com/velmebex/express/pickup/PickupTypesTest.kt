package com.velmebex.express.pickup

import android.provider.CallLog
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.velmebex.express.AppTestSupport.waitFor
import com.velmebex.express.StandInRule
import com.velmebex.express.bigbar.courier.BigCustPickupFragment
import com.velmebex.express.bigbar.keeper.KeeperScreens
import com.velmebex.express.courier.R
import com.velmebex.express.driveout.BaseScanFragment
import com.velmebex.express.pickup.type2.KAPickDetailFragment
import com.velmebex.express.pickup.type5.TypeFivePickupDetailFragment
import com.velmebex.express.pickup.type5.TypeFivePickupListFragment
import com.velmebex.express.pickup.type5.pickup.TypeFivePickupFragment
import com.velmebex.express.pickup.type5.pickup.TypeFiveScanFragment
import com.velmebex.express.pickup.type6.T6PickDetailFragment
import com.velmebex.express.pickup.type6.T6PickupListFragment
import com.velmebex.express.pickup.type6.scan.T6BigCustPickupFragment
import com.velmebex.express.pickup.type6.scan.T6DisplayParcelFragment
import com.velmebex.stub.PickupEndpoints
import com.velmebex.widget.titlebar.TitleBar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import android.widget.CheckBox
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import android.Manifest
import android.content.Intent
import android.widget.EditText
import android.widget.GridView
import com.lzy.imagepicker.ImagePicker
import com.lzy.imagepicker.bean.ImageItem
import com.velmebex.express.delivery.DeliverySupport
import com.velmebex.express.pickup.type4.PickedParcelListFragment
import com.velmebex.express.pickup.type4.TypeFourPickDetailFragment
import com.velmebex.express.pickup.type4.pickup.TypeFourBasePickupFragment
import com.velmebex.express.pickup.type4.pickup.TypeFourPickupFragment
import com.velmebex.express.pickup.type4.pickup.PickupParcelDetailFragment
import com.velmebex.widget.contacts.ContactsView
import com.velmebex.express.pickup.type4.sign.StaffSignActivity
import com.velmebex.express.upload.NumericAddressShadow
import com.velmebex.stub.ParcelToolEndpoints
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import com.velmebex.express.util.ParcelTextFormatter
import org.robolectric.shadows.ShadowToast
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.velmebex.express.bigbar.ImageDisplayActivity
import org.robolectric.shadows.ShadowLooper
import androidx.fragment.app.Fragment
import com.velmebex.core.net.OKHttpWrapper
import org.robolectric.annotation.Config
import com.velmebex.express.main.ShadowWordUtil
import com.velmebex.express.bigbar.keeper.PickupWeightScanFragment
import com.velmebex.express.pickup.type1.PickDetailFragment
import org.robolectric.Shadows.shadowOf
import printer.sdk.core.PrinterPort
import printer.sdk.core.StandInPrinter

/**
 * Pickups of types 2, 4, 5 and 6 and the weighing tile, from their Task-tab row (PickupScreens.open) to the finished pickup and its receipt printed on
 * the printer stand-in: parcels are typed into the scan screen's number input, the pickup is completed through its
 * complete dialog, and the receipt is printed from the list of collected parcels.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowWordUtil::class], instrumentedPackages = ["com.velmebex.express.util.WordUtil"])
class PickupTypesTest {
    private lateinit var mainScreen: android.content.Intent
    @get:Rule
    val standIn = StandInRule { com.velmebex.express.AppTestSupport.login(it).also { intent -> mainScreen = intent } }
    private val server get() = standIn.server
    private val endpoints get() = PickupEndpoints.of(server)
    private lateinit var printer: StandInPrinter

    @After
    fun unplugPrinter() = PrinterPort.attach("00:11:22:33:44:66", null)

    /** The scan screen's parcels typed one by one; each is collected by the server before the next. */
    private fun collect(activity: PickupActivity, screen: BaseScanFragment, pickup: PickupEndpoints.Pickup, vararg pnos: String) {
        for (pno in pnos) {
            val before = pickup.collected.size
            PickupScreens.typeNumber(activity, screen, pno)
            waitFor { pickup.collected.size > before }
            assertEquals(pno, pickup.collected.last()["pno"])
        }
        screen.requireView().findViewById<TitleBar>(R.id.titleBar).back.performClick()
    }

    /** Taps the weight of the parcel list's row of [pno] (the rows' order follows whether the detail was reloaded). */
    private fun weighRow(rows: ListView, pno: String) =
        (0 until rows.adapter.count).map { rows.adapter.getView(it, null, rows) }
            .first { it.findViewById<TextView>(R.id.orderid).text.toString() == pno }.findViewById<View>(R.id.weight).performClick()

    /** The detail screen's "complete", its dialog with the parcel count and total, and its confirm; the server closes the pickup. */
    private fun complete(activity: PickupActivity, pickup: PickupEndpoints.Pickup) {
        val done = activity.findViewById<View>(R.id.tvCompletePickup)
        waitFor { activity.topFragment is BasePickDetailFragment && done.isEnabled }
        done.performClick()
        waitFor { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.tvHint) != null }
        val hint = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvHint).text.toString()
        val total = ParcelTextFormatter.getMoneyText(pickup.collected.sumOf { (it["total_amount"] as Number).toInt() })
        assertTrue(hint, hint.contains(":${pickup.collected.size} ") && hint.endsWith(total))
        PickupScreens.tapInDialog(R.id.rightBtn)
        waitFor { pickup.state() == PickupEndpoints.FINISHED }
        assertEquals(PickupEndpoints.FINISHED, pickup.state())
    }

    /**
     * A pickup from its Task-tab row on [detail] to its printed receipt: "pick up", its parcels collected by
     * [collectParcels], the pickup completed (the server's reward for it shown without an error toast); once
     * [finished], its parcel list [T] prints the receipt from [printButton], which the server served at [receipt].
     */
    private inline fun <reified T : Fragment> pickUpCompleteAndPrint(id: Int, detail: Class<*>, printButton: Int, receipt: String,
            crossinline loaded: (PickupActivity) -> Boolean, crossinline finished: (PickupActivity) -> Boolean,
            collectParcels: (PickupActivity) -> Unit): T {
        printer = PickupScreens.pairPrinter()
        val activity = PickupScreens.open(server, detail, id)
        waitFor { loaded(activity) }
        activity.findViewById<View>(R.id.tvPickup).performClick()
        collectParcels(activity)
        val toasts = ShadowToast.shownToastCount()
        complete(activity, endpoints.pickups[id]!!)
        waitFor { server.paths().contains("POST /api/courier/v1/message/pickupReward/$id")
            && OKHttpWrapper.getClientInstance().dispatcher().runningCallsCount() == 0 }
        assertEquals(ShadowToast.getTextOfLatestToast(), toasts, ShadowToast.shownToastCount())

        waitFor { finished(activity) }
        activity.findViewById<View>(R.id.parcelNumber).performClick()
        val list = KeeperScreens.find<T>(activity)
        PickupScreens.print(activity, list.requireView().findViewById(printButton), printer)
        waitFor { printer.pages().isNotEmpty() }
        assertTrue(server.paths().contains("GET /api/courier/v1/$receipt"))
        return list
    }

    /**
     * A key-account pickup's two orders, typed in, collected, the 2 kg one (75.00) refused at 0.5 kg and weighed again at 3.3 kg, completed;
     * the list shows their freight (the login's store rule, out of the province: 3.3 kg and 3.5 kg) and prints the tax receipt.
     */
    @Test
    fun keyAccountPickupIsCollectedCompletedAndItsReceiptPrinted() {
        Robolectric.buildContentProvider(NoCallsLog::class.java).create(CallLog.AUTHORITY)
        val list = pickUpCompleteAndPrint<PickupListFragment>(505, KAPickDetailFragment::class.java, R.id.toPrintReturn,
            "ticket/print_receipt/505", { it.mPickupDetail != null }, { it.mPickTaskDetail!!.state == 2 }) { activity ->
            collect(activity, KeeperScreens.find<BigCustPickupFragment>(activity), endpoints.pickups[505]!!, "TH0000KA0001", "TH0000KA0002")
            waitFor { activity.topFragment is KAPickDetailFragment }
            activity.findViewById<View>(R.id.parcelNumber).performClick()
            val rows = KeeperScreens.find<PickupListFragment>(activity).requireView().findViewById<ListView>(R.id.list_pickup)
            waitFor { rows.adapter?.count == 2 }
            // the cash customer's parcel may not be made lighter: the app says so and the 2 kg stays
            weighRow(rows, "TH0000KA0001")
            PickupScreens.weigh("0.5", 30, 20, 10)
            val hint = activity.getString(R.string.self_limit_change_weight_to_small)
            waitFor { ShadowAlertDialog.getLatestAlertDialog()?.findViewById<TextView>(R.id.operateHint)?.text?.toString() == hint }
            assertEquals(hint, ShadowAlertDialog.getLatestAlertDialog().findViewById<TextView>(R.id.operateHint).text.toString())
            assertEquals(2000, endpoints.parcels["TH0000KA0001"]!!["weight"])
            ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(R.id.confirm).performClick()
            waitFor { activity.topFragment is PickupListFragment }
            weighRow(rows, "TH0000KA0001")
            PickupScreens.weigh("3.3", 30, 20, 10)
            waitFor { endpoints.parcels["TH0000KA0001"]!!["weight"] == 3300 }
            waitFor { activity.mPickupDetail?.total_amount == endpoints.pickups[505]!!.collected.sumOf { (it["total_amount"] as Number).toInt() } }
            activity.onBackPressed()
        }
        val rows = list.requireView().findViewById<ListView>(R.id.list_pickup)
        waitFor { rows.adapter.count == 2 }
        val freight = (0 until 2).map { rows.adapter.getView(it, null, rows).findViewById<TextView>(R.id.freigh).text.toString() }
        assertEquals(listOf("105.00", "105.00"), freight)
    }

    /**
     * A flash_home (type 6) pickup: "pick up" opens its own scan screen, the typed parcels are collected, the
     * parcel list's weight link weighs one again, completing finishes it at the server, and its parcel list prints the receipt.
     */
    @Test
    fun flashHomePickupIsCollectedFinishedAndItsReceiptPrinted() {
        Robolectric.buildContentProvider(NoCallsLog::class.java).create(CallLog.AUTHORITY)
        val pickup = endpoints.addPickup(606, 10001, 6, "Flash Home Silom", "0878901234")
        pickup.orders.add(PickupEndpoints.order("TH0000FH0001", "Flash Home Silom", "0878901234", "Kanya", "0811110001", 900))
        pickup.orders.add(PickupEndpoints.order("TH0000FH0002", "Flash Home Silom", "0878901234", "Lek", "0811110002", 2500))
        pickup.fields["estimate_parcel_number"] = 2
        val list = pickUpCompleteAndPrint<T6PickupListFragment>(606, T6PickDetailFragment::class.java, R.id.toPrintReturn,
            "flash_home/pickup/606/printReceipt", { it.mType6PickDetail != null },
            { it.mPickTaskDetail!!.state == 2 && it.mType6PickDetail?.state == 2 }) { activity ->
            collect(activity, KeeperScreens.find<T6BigCustPickupFragment>(activity), pickup, "TH0000FH0001", "TH0000FH0002")
            waitFor { activity.topFragment is T6PickDetailFragment }
            activity.findViewById<View>(R.id.parcelNumber).performClick()
            val rows = KeeperScreens.find<T6PickupListFragment>(activity).requireView().findViewById<ListView>(R.id.list_pickup)
            weighRow(rows, "TH0000FH0002")
            PickupScreens.weigh("3", 30, 20, 10)
            waitFor { pickup.collected.any { it["exhibition_weight"] == 3000 } }
            activity.onBackPressed()
        }
        assertTrue(server.paths().contains("POST /api/courier/v1/flash_home/pickup/606/finish"))
        val rows = list.requireView().findViewById<ListView>(R.id.list_pickup)
        assertEquals(2, rows.adapter.count)
        val weights = (0 until 2).map { rows.adapter.getView(it, null, rows).findViewById<TextView>(R.id.weight).text.toString() }
        assertTrue(weights.toString(), "3.00Kg/60cm" in weights)
        assertTrue(printer.texts().toString(), printer.texts().any { it.contains("TH0000FH0002") })
        // the receipt weighs and sizes (width*length*height) the parcel as weighed again, and the pickup with it
        assertTrue(printer.texts().toString(), printer.texts().containsAll(listOf("3.00kg", "20*30*10", "Total Weight: 3.90")))
    }

    /** A collected flash_home parcel opened from its pickup's parcel list shows its fees with the total. */
    @Test
    fun flashHomeParcelOpenedFromItsListShowsItsFees() {
        Robolectric.buildContentProvider(NoCallsLog::class.java).create(CallLog.AUTHORITY)
        endpoints.addPickup(608, 10001, 6, "Flash Home Silom", "0878901234")
        val total = (endpoints.collect(608, "TH0000FH0005", 900)["store_total_amount"] as Number).toInt()
        val activity = PickupScreens.open(server, T6PickDetailFragment::class.java, 608)
        waitFor { activity.mType6PickDetail != null }
        activity.findViewById<View>(R.id.parcelNumber).performClick()
        val rows = KeeperScreens.find<T6PickupListFragment>(activity).requireView().findViewById<ListView>(R.id.list_pickup)
        waitFor { rows.adapter?.count == 1 }
        rows.performItemClick(rows.adapter.getView(0, null, rows), 0, 0)
        waitFor { activity.topFragment is T6DisplayParcelFragment }
        val fees = KeeperScreens.find<T6DisplayParcelFragment>(activity).requireView().findViewById<TextView>(R.id.tvDetailFee).text.toString()
        assertTrue(fees, fees.contains(activity.getString(R.string.totoal)) && fees.contains(ParcelTextFormatter.getMoneyText(total)))
    }

    /**
     * On a flash_home pickup's scan screen two typed parcels are collected; one deleted there (its row's delete
     * and the dialog's confirm) goes back to the server's orders, and the screen's pick count shows the one left.
     */
    @Test
    fun flashHomeParcelDeletedOnTheScanScreenLeavesItsPickCount() {
        Robolectric.buildContentProvider(NoCallsLog::class.java).create(CallLog.AUTHORITY)
        val pickup = endpoints.addPickup(607, 10001, 6, "Flash Home Silom", "0878901234")
        pickup.orders.add(PickupEndpoints.order("TH0000FH0003", "Flash Home Silom", "0878901234", "Kanya", "0811110001", 900))
        pickup.orders.add(PickupEndpoints.order("TH0000FH0004", "Flash Home Silom", "0878901234", "Lek", "0811110002", 2500))
        pickup.fields["estimate_parcel_number"] = 2
        val activity = PickupScreens.open(server, T6PickDetailFragment::class.java, 607)
        waitFor { activity.mType6PickDetail != null }
        activity.findViewById<View>(R.id.tvPickup).performClick()
        val scan = KeeperScreens.find<T6BigCustPickupFragment>(activity)
        val count = scan.requireView().findViewById<TextView>(R.id.pick_number)
        for (pno in listOf("TH0000FH0003", "TH0000FH0004")) {
            val before = pickup.collected.size
            PickupScreens.typeNumber(activity, scan, pno)
            waitFor { pickup.collected.size > before && activity.topFragment is T6BigCustPickupFragment }
        }
        waitFor { count.text.toString() == "2" }
        val rows = scan.requireView().findViewById<ListView>(R.id.lv_pickup)
        (0 until rows.adapter.count).map { rows.adapter.getView(it, null, rows) }
            .first { it.findViewById<TextView>(R.id.orderid).text.toString() == "TH0000FH0003" }.findViewById<View>(R.id._del).performClick()
        PickupScreens.tapInDialog(com.velmebex.express.update.R.id.btn_left)
        waitFor { pickup.collected.size == 1 && rows.adapter.count == 1 }
        assertEquals(1, rows.adapter.count)
        assertEquals("1", count.text.toString())
    }

    /**
     * A JD order's form submitted with its freight insurance box left unticked asks the server for no freight
     * insurance.
     */
    @Test
    fun jdOrderSubmittedWithFreightInsuranceUntickedAsksForNone() {
        PickupScreens.waitForConfig("article_category", 3)
        val pickup = endpoints.pickups[504]!!
        val activity = PickupScreens.open(server, TypeFivePickupDetailFragment::class.java, 504)
        waitFor { activity.mTypeFivePickDetail != null }
        activity.findViewById<View>(R.id.tvPickup).performClick()
        PickupScreens.typeNumber(activity, KeeperScreens.find<TypeFiveScanFragment>(activity), "TH0000JD0001")
        val formScreen = KeeperScreens.find<TypeFivePickupFragment>(activity)
        val form = formScreen.requireView()
        waitFor { formScreen.articleCategoryList != null }
        form.findViewById<View>(R.id.typeChoose).performClick()
        shadowOf(ShadowDialog.getLatestDialog() as android.app.AlertDialog).clickOnItem(0)
        form.findViewById<View>(R.id.weightChoose).performClick()
        PickupScreens.weigh("1.5", 20, 15, 10)
        assertFalse(form.findViewById<CheckBox>(R.id.freightInsureCheck).isChecked)
        val submit = form.findViewById<View>(R.id.submitPickup)
        waitFor { submit.isEnabled }
        submit.performClick()
        waitFor { pickup.collected.size == 1 }
        val sent = synchronized(server) { server.calls.last { it.path.endsWith("/jd/create_parcel") } }
        assertFalse(sent.body, com.google.gson.JsonParser.parseString(sent.body).asJsonObject["freight_insure_enabled"].asBoolean)
    }

    /**
     * A JD pickup's order typed in opens its form; item type from the list, weight and size on the keypads;
     * submitted, the server collects it; completing finishes the pickup and its parcel list prints the receipt.
     */
    @Test
    fun jdPickupIsCollectedFinishedAndItsReceiptPrinted() {
        PickupScreens.waitForConfig("article_category", 3)
        val pickup = endpoints.pickups[504]!!
        pickUpCompleteAndPrint<TypeFivePickupListFragment>(504, TypeFivePickupDetailFragment::class.java, R.id.printReturn,
            "jd/504/printReceipt", { it.mTypeFivePickDetail != null }, { it.mTypeFivePickDetail!!.state == 2 }) { activity ->
            PickupScreens.typeNumber(activity, KeeperScreens.find<TypeFiveScanFragment>(activity), "TH0000JD0001")
            val formScreen = KeeperScreens.find<TypeFivePickupFragment>(activity)
            val form = formScreen.requireView()
            waitFor { formScreen.articleCategoryList != null }
            form.findViewById<View>(R.id.typeChoose).performClick()
            shadowOf(ShadowDialog.getLatestDialog() as android.app.AlertDialog).clickOnItem(0)
            form.findViewById<View>(R.id.weightChoose).performClick()
            PickupScreens.weigh("1.5", 20, 15, 10)
            val submit = form.findViewById<View>(R.id.submitPickup)
            waitFor { submit.isEnabled }
            submit.performClick()
            waitFor { pickup.collected.size == 1 }
            assertEquals(1500, pickup.collected[0]["weight"])
            (ShadowDialog.getLatestDialog() as? android.app.AlertDialog)?.getButton(android.content.DialogInterface.BUTTON_POSITIVE)?.performClick()
            form.findViewById<View>(R.id.continuePickup).performClick()
            KeeperScreens.find<TypeFiveScanFragment>(activity).requireView().findViewById<TitleBar>(R.id.titleBar).back.performClick()
        }
        assertTrue(server.paths().contains("POST /api/courier/v1/jd/504/finish"))
        assertTrue(printer.texts().toString(), printer.texts().containsAll(listOf("Sender:JD Warehouse", "Total Quantity: 1")))
    }

    /**
     * The "pick up weight" tile; a parcel of a standard pickup typed in is weighed again on the keypads and
     * priced again by the login's store rule it was collected with (1 kg: 45.00; 3.3 kg, 60 cm, out of the province:
     * 105.00); the pickup then lists both its parcels at their prices, is completed, and prints.
     */
    @Test
    fun parcelWeighedOnTheTileIsRepricedAndItsPickupPrinted() {
        printer = PickupScreens.pairPrinter()
        endpoints.collect(501, "TH0000WG0001", 1000)
        // One of its two parcels still to collect, finishing the standard pickup is stopped with the reason.
        val early = PickupScreens.open(server, PickDetailFragment::class.java, 501)
        val finish = early.findViewById<View>(R.id.tvCompletePickup)
        waitFor { finish.isEnabled }
        finish.performClick()
        val stop = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(early.getString(R.string.completeHint), shadowOf(stop).message.toString())
        stop.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { finish.isEnabled }
        assertTrue(finish.isEnabled)
        endpoints.collect(501, "TH0000WG0002", 2000)
        val main = PickupScreens.pickupTile(mainScreen, 5)
        val weighing = KeeperScreens.open<PickupWeightScanFragment>(KeeperScreens.startedFor<PickupWeightScanFragment>(main))
        val shell = weighing.requireActivity() as androidx.fragment.app.FragmentActivity
        PickupScreens.typeNumber(shell, weighing, "TH0000WG0001")
        val rows = weighing.requireView().findViewById<ListView>(R.id.lv_receive)
        waitFor { rows.adapter.count == 1 }
        rows.adapter.getView(0, null, rows).findViewById<View>(R.id.columnTwo).performClick()
        PickupScreens.weigh("3.3", 30, 20, 10)
        val parcel = endpoints.parcels["TH0000WG0001"]!!
        waitFor { parcel["weight"] == 3300 }
        assertEquals(10500, parcel["total_amount"])

        val activity = PickupScreens.open(server, PickDetailFragment::class.java, 501)
        waitFor { activity.mPickupDetail != null }
        complete(activity, endpoints.pickups[501]!!)
        waitFor { activity.mPickTaskDetail!!.state == 2 }
        activity.findViewById<View>(R.id.parcelNumber).performClick()
        val list = KeeperScreens.find<PickupListFragment>(activity)
        val parcels = list.requireView().findViewById<ListView>(R.id.list_pickup)
        waitFor { parcels.adapter.count == 2 }
        val freight = (0 until 2).map { parcels.adapter.getView(it, null, parcels).findViewById<TextView>(R.id.freigh).text.toString() }
        assertEquals(listOf("105.00", "75.00"), freight.sorted())
        PickupScreens.print(activity, list.requireView().findViewById(R.id.toPrintReturn), printer)
        waitFor { printer.pages().isNotEmpty() }
        assertTrue(server.paths().contains("GET /api/courier/v1/ticket/print_receipt/501"))
    }

    /**
     * A 7-Eleven (speed_d) pickup: the store staff signs, the typed order opens its form (item type, weight
     * and size on the keypads, a photo that goes to the server's upload address); submitted, the server collects it at
     * the freight the form shows; completing finishes the pickup and its parcel list prints the receipt with it.
     */
    @Test
    @Config(shadows = [NumericAddressShadow::class])
    fun sevenElevenPickupIsSignedCollectedFinishedAndItsReceiptPrinted() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        PickupScreens.waitForConfig("article_category", 3)
        val pickup = endpoints.pickups[503]!!
        pickUpCompleteAndPrint<PickedParcelListFragment>(503, TypeFourPickDetailFragment::class.java, R.id.printReturn,
            "speed_d/503/printReceipt", { it.mTypeFourPickDetail != null }, { it.mTypeFourPickDetail!!.state == 2 }) { activity ->
            // the form prices it by the login's store rule (out of the province), as the server and the receipt do
            val form = sevenElevenForm(activity)
            takePhotos(activity, form, "parcel.jpg")
            val submit = form.findViewById<View>(R.id.submitPickup)
            waitFor { submit.isEnabled }
            submit.performClick()
            KeeperScreens.waitLong { pickup.collected.size == 1 }
            val keys = pickup.collected[0]["image_keys"] as List<*>
            assertTrue(ParcelToolEndpoints.of(server).uploads[keys.single() as String]!!.isNotEmpty())
            KeeperScreens.find<TypeFourBasePickupFragment>(activity).requireView().findViewById<TitleBar>(R.id.titleBar).back.performClick()
        }
        assertTrue(server.paths().contains("POST /api/courier/v1/speed_d/503/finish"))
        assertTrue("${printer.pages().size} pages: ${printer.texts()}", printer.texts().containsAll(listOf("Sender:7-Eleven Silom", "Total Quantity: 1", "Total Amount: 75.00"))
            && printer.texts().any { it.contains("TH0000SD0001") })
    }

    /** Completing a 7-Eleven pickup with no parcel collected is refused by the server: the pickup is not shown as picked up. */
    @Test
    fun sevenElevenCompleteRefusedIsNotShownAsPickedUp() {
        val activity = PickupScreens.open(server, TypeFourPickDetailFragment::class.java, 503)
        val done = activity.findViewById<View>(R.id.tvCompletePickup)
        waitFor { activity.mTypeFourPickDetail != null && done.isEnabled }
        done.performClick()
        PickupScreens.tapInDialog(R.id.rightBtn)
        waitFor { ShadowToast.getTextOfLatestToast() == "No parcel has been collected"
            && OKHttpWrapper.getClientInstance().dispatcher().runningCallsCount() == 0 }
        assertEquals(PickupEndpoints.TODO, endpoints.pickups[503]!!.state())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.pickupFlag).visibility)
        assertTrue(activity.findViewById<View>(R.id.tvPickup).isEnabled)
    }

    /**
     * A 7-Eleven order on the pickup opened (its "pick up" tapped): the store staff signs, TH0000SD0001 is typed
     * in and its form gets the first item type and 1.2 kg (20x15x10 cm), priced at 75.00. Returns the form's view.
     */
    private fun sevenElevenForm(activity: PickupActivity): View {
        val started = shadowOf(activity).nextStartedActivityForResult
        val sign = Robolectric.buildActivity(StaffSignActivity::class.java, started.intent).setup().get()
        sign.findViewById<EditText>(R.id.inputStoreStaffId).setText("S7001")
        DeliverySupport.sign(sign, R.id.toStaffSign)
        sign.findViewById<View>(R.id.submitSign).performClick()
        waitFor { sign.isFinishing }
        shadowOf(activity).receiveResult(started.intent, shadowOf(sign).resultCode, shadowOf(sign).resultIntent)

        val scan = KeeperScreens.find<TypeFourBasePickupFragment>(activity)
        PickupScreens.typeNumber(activity, scan, "TH0000SD0001")
        val formScreen = KeeperScreens.find<TypeFourPickupFragment>(activity)
        waitFor { formScreen.view != null && formScreen.configList != null }
        val form = formScreen.requireView()
        form.findViewById<View>(R.id.typeChoose).performClick()
        val types = ShadowDialog.getLatestDialog().findViewById<GridView>(R.id.gv_type)
        types.performItemClick(types.adapter.getView(0, null, types), 0, 0)
        form.findViewById<View>(R.id.weightChoose).performClick()
        PickupScreens.weigh("1.2", 20, 15, 10)
        waitFor { form.findViewById<TextView>(R.id.feeView).text.contains("75.00") }
        return form
    }

    /** The form's photo grid: its add tile opens the camera, which hands back photos of these [names]. */
    private fun takePhotos(activity: PickupActivity, form: View, vararg names: String) {
        PickupScreens.clickRow(form.findViewById(R.id.parcelInfRecyclerView), 0)
        val camera = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(camera.intent, ImagePicker.RESULT_CODE_ITEMS, Intent().putExtra(ImagePicker.EXTRA_RESULT_ITEMS,
            ArrayList(names.map { name -> ImageItem().apply { path = KeeperScreens.photo(name).path } })))
    }

    /**
     * On the 7-Eleven form two photos are taken and the first is deleted in its preview: the parcel is collected with
     * the one photo left.
     */
    @Test
    @Config(shadows = [NumericAddressShadow::class])
    fun sevenElevenPhotoDeletedInItsPreviewIsNotSent() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        PickupScreens.waitForConfig("article_category", 3)
        val pickup = endpoints.pickups[503]!!
        val activity = PickupScreens.open(server, TypeFourPickDetailFragment::class.java, 503)
        waitFor { activity.mTypeFourPickDetail != null }
        activity.findViewById<View>(R.id.tvPickup).performClick()
        val form = sevenElevenForm(activity)
        takePhotos(activity, form, "front.jpg", "side.jpg")

        PickupScreens.clickRow(form.findViewById(R.id.parcelInfRecyclerView), 0)
        val started = shadowOf(activity).nextStartedActivityForResult
        val preview = Robolectric.buildActivity(ImageDisplayActivity::class.java, started.intent).setup().get()
        preview.findViewById<View>(R.id.btn_del).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        preview.findViewById<View>(R.id.btn_back).performClick()
        shadowOf(activity).receiveResult(started.intent, shadowOf(preview).resultCode, shadowOf(preview).resultIntent)

        val submit = form.findViewById<View>(R.id.submitPickup)
        waitFor { submit.isEnabled }
        submit.performClick()
        KeeperScreens.waitLong { pickup.collected.size == 1 }
        assertEquals(1, (pickup.collected[0]["image_keys"] as List<*>).size)
    }

    /**
     * The 7-Eleven order collected on its form, then tapped in the list of collected parcels: its detail shows the
     * sender's address with the store's own district (Silom), not the receiver's (Si Phum).
     */
    @Test
    @Config(shadows = [NumericAddressShadow::class])
    fun collectedSevenElevenParcelShowsTheSendersOwnDistrict() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        PickupScreens.waitForConfig("article_category", 3)
        val pickup = endpoints.pickups[503]!!
        val activity = PickupScreens.open(server, TypeFourPickDetailFragment::class.java, 503)
        waitFor { activity.mTypeFourPickDetail != null }
        activity.findViewById<View>(R.id.tvPickup).performClick()
        val form = sevenElevenForm(activity)
        takePhotos(activity, form, "parcel.jpg")
        val submit = form.findViewById<View>(R.id.submitPickup)
        waitFor { submit.isEnabled }
        submit.performClick()
        KeeperScreens.waitLong { pickup.collected.size == 1 && activity.mTypeFourPickDetail!!.collected_parcels.size == 1 }
        KeeperScreens.find<TypeFourBasePickupFragment>(activity).requireView().findViewById<TitleBar>(R.id.titleBar).back.performClick()
        waitFor { activity.topFragment is TypeFourPickDetailFragment }

        activity.findViewById<View>(R.id.parcelNumber).performClick()
        val list = KeeperScreens.find<PickedParcelListFragment>(activity)
        PickupScreens.clickRow(list.requireView().findViewById(R.id.typeFourParcelList), 0)
        val detail = KeeperScreens.find<PickupParcelDetailFragment>(activity).requireView()
        assertEquals("Si Phum Mueang Chiang Mai", detail.findViewById<ContactsView>(R.id.collectAddress).mDistrictView.text.toString())
        assertEquals("Silom Bang Rak Bangkok", detail.findViewById<ContactsView>(R.id.sendAddress).mDistrictView.text.toString())
    }
}
