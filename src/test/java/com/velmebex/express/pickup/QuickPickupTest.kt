/*
 * Drives quick pickups end to end under Robolectric against the server held by StandInRule, going
 * through the real screens by their view ids and checking what reached the server through
 * PickupEndpoints and ParcelToolEndpoints. Each test opens QuickPickDetailFragment for one pickup
 * id, then moves through the scan screen, a label-order form (plain or device), the parcel list
 * and the complete dialogs. Most steps are followed by a waitFor or a KeeperScreens.waitLong,
 * because network replies and fragment changes land after the click that causes them. The helpers
 * shoot, shown and photos are shared by the tests. shoot drives the in-app camera for one photo
 * cell, shown finds the newest showing dialog of a type, and photos reads the images a form shows.
 */
package com.velmebex.express.pickup

import com.velmebex.express.main.ShadowWordUtil
import android.Manifest
import android.app.Dialog
import android.view.SurfaceView
import android.view.View
import android.widget.EditText
import android.widget.GridView
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.express.AppTestSupport.waitFor
import com.velmebex.express.StandInRule
import com.velmebex.express.bigbar.BaseQuickFragment
import com.velmebex.express.AppTestSupport
import com.velmebex.express.bigbar.adapter.PickAdapter
import com.velmebex.express.bigbar.courier.AddDeviceLabelOrderFragment
import com.velmebex.express.bigbar.courier.EditDeviceOrderFragment
import com.velmebex.express.bigbar.courier.PreviewDeviceLabelOrderFragment
import com.velmebex.express.weight.WeightInputDialog
import com.velmebex.stub.ParcelToolEndpoints
import com.velmebex.widget.dialog.HintDialog
import org.junit.Assert.assertFalse
import org.robolectric.shadows.ShadowToast
import com.velmebex.express.bigbar.courier.AddLabelOrderFragment
import com.velmebex.express.bigbar.courier.EditLabelOrderFragment
import com.velmebex.express.bigbar.courier.PreviewLabelOrderFragment
import com.velmebex.express.bigbar.keeper.KeeperScreens
import com.velmebex.express.courier.R
import com.velmebex.express.delivery.DeliverySupport
import com.velmebex.express.delivery.lazada.CancelPickupLazadaListFragment
import com.velmebex.express.pickup.lazada.LazadaCancelParcelFragment
import com.velmebex.express.upload.NumericAddressShadow
import com.velmebex.express.workers.DeviceNetwork
import com.velmebex.express.pickup.type3.QuickParcelListFragment
import com.velmebex.express.pickup.type3.QuickPickDetailFragment
import com.velmebex.stub.BackgroundEndpoints
import com.velmebex.stub.PickupEndpoints
import com.velmebex.widget.dialog.PostalInputDialog
import com.velmebex.widget.dialog.ProvinceDialog
import com.velmebex.widget.tabview.TabView
import com.velmebex.widget.titlebar.TitleBar
import com.wildma.idcardcamera.camera.CameraHolder
import com.wildma.idcardcamera.camera.LitterCodeCameraActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import printer.sdk.core.PrinterPort

/**
 * A quick (type 3) pickup from its Task-tab row: "pick up" opens the scan screen, the typed label code opens
 * its label order, filled on the app's own dialogs and camera, submitted to the server; the pickup is completed
 * through its complete dialog, and its parcel list previews the label order and prints the receipt.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowWordUtil::class], instrumentedPackages = ["com.velmebex.express.util.WordUtil"])
class QuickPickupTest {
    /**
     * The rule provides the server that the app's calls reach in each test.
     */
    @get:Rule
    val standIn = StandInRule()
    /**
     * Both are getters, so each access reads the rule's server at that moment and not a value
     * captured when the class was built.
     */
    private val server get() = standIn.server
    private val endpoints get() = PickupEndpoints.of(server)

    /**
     * Runs after every test and attaches null at this address, so the next test finds no printer
     * on it.
     */
    @After
    fun unplugPrinter() = PrinterPort.attach("00:11:22:33:44:66", null)

    /** The photo cell's camera (LitterCodeCameraActivity): its surface comes up, the lens gives a frame, the courier shoots and keeps it. */
    private fun shoot(activity: PickupActivity, cell: RecyclerView) {
        // Taps the cell's last row, which starts the camera for a result. The started intent is
        // read on the next line.
        PickupScreens.clickRow(cell, cell.adapter!!.itemCount - 1)
        val started = shadowOf(activity).nextStartedActivityForResult
        // Robolectric records the started activity but does not run it, so the camera activity is
        // built here from that same intent and brought through its setup.
        val camera = Robolectric.buildActivity(LitterCodeCameraActivity::class.java, started.intent).setup().get()
        val preview = camera.findViewById<SurfaceView>(R.id.camera_preview)
        // Under Robolectric no real surface is created, so the fake holder's surfaceCreated
        // callbacks are fired by hand. Without this, the preview never starts.
        shadowOf(preview).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(preview.holder) }
        camera.findViewById<View>(R.id.iv_camera_take).performClick()
        // After the shutter click, a zero-filled frame of 640 * 480 * 3 / 2 = 460800 bytes is
        // delivered to the preview callback of CameraHolder.camera, standing in for the lens's
        // frame.
        shadowOf(CameraHolder.camera).invokePreviewCallback(ByteArray(640 * 480 * 3 / 2))
        // The result bar only becomes visible once that frame has been handled, so this waits for
        // it before tapping OK.
        waitFor { camera.findViewById<View>(R.id.ll_camera_result).visibility == View.VISIBLE }
        camera.findViewById<View>(R.id.iv_camera_result_ok).performClick()
        // Passes the camera's result code and intent back to the pickup activity as the reply to
        // the original request, which is how the photo reaches the cell.
        shadowOf(activity).receiveResult(started.intent, shadowOf(camera).resultCode, shadowOf(camera).resultIntent)
    }

    /** The dialog of type T on show (the price's loading dialog may have come up after it). */
    private inline fun <reified T : Dialog> shown(): T {
        // Another dialog, such as the price's loading dialog, may be the latest one. For that
        // reason this searches all shown dialogs and does not use getLatestDialog.
        waitFor { ShadowDialog.getShownDialogs().any { it is T && it.isShowing } }
        // Earlier dialogs of the same type may still be on record but dismissed, so this takes the
        // last one that is still showing.
        return ShadowDialog.getShownDialogs().filterIsInstance<T>().last { it.isShowing }
    }

    @Test
    @Config(shadows = [NumericAddressShadow::class])
    fun quickPickupLabelOrderIsCollectedFinishedAndItsReceiptPrinted() {
        // The paired printer is kept so the receipt printed at the end can be read from its pages.
        val printer = PickupScreens.pairPrinter()
        // Both permissions are granted up front so that the photo cells can open the camera
        // without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        PickupScreens.waitForConfig("article_category", 3)
        // Seeds the server with pickup 609, the id the detail screen opens next. The returned
        // record is later read for its collected parcels and its state.
        val pickup = endpoints.addPickup(609, 10001, 3, "Somchai Shop", "0861112222")
        val activity = PickupScreens.open(server, QuickPickDetailFragment::class.java, 609)
        // The detail's data arrives asynchronously. The pick-up button is tapped only after it has
        // loaded.
        waitFor { activity.mQuickPickupDetail != null }
        activity.findViewById<View>(R.id.tvPickup).performClick()
        val scan = KeeperScreens.find<BaseQuickFragment>(activity)
        assertEquals("Please enter a phone number", scan.requireView().findViewById<EditText>(R.id.inputCellPhone).hint.toString())
        // Typing this label code on the scan screen leads to AddLabelOrderFragment, which is
        // looked up next.
        PickupScreens.typeNumber(activity, scan, "TH0000LB0001")

        // The order asks for what it lacks in turn: the item type, the weight and size, the postal code and its province.
        val order = KeeperScreens.find<AddLabelOrderFragment>(activity)
        val form = order.requireView()
        // The type field gets its click listener only after the form has loaded, so a click made
        // earlier would do nothing.
        waitFor { form.findViewById<View>(R.id.typeChoose).hasOnClickListeners() }
        form.findViewById<View>(R.id.typeChoose).performClick()
        val types = ShadowDialog.getLatestDialog().findViewById<GridView>(R.id.gv_type)
        // performItemClick needs a row view, so one is made from the adapter for position 0, the
        // first item type.
        types.performItemClick(types.adapter.getView(0, null, types), 0, 0)
        // Weight "1.5" with sizes 20, 15 and 10 is stored on the server as 1500, and the preview
        // later shows it as "1.50Kg" and 45cm, where 20 + 15 + 10 = 45.
        PickupScreens.weigh("1.5", 20, 15, 10)
        val postal = shown<PostalInputDialog>().findViewById<View>(R.id.inputView)
        PickupScreens.type(postal, "10500")
        postal.findViewById<View>(R.id.inputOk).performClick()
        val province = shown<ProvinceDialog>()
        // Taps whichever of the two province buttons is already checked, which keeps its preset
        // choice and closes the dialog.
        listOf(R.id.inProvince, R.id.outProvince).map { province.findViewById<RadioButton>(it) }.first { it.isChecked }.performClick()
        form.findViewById<EditText>(R.id.barCode).setText("TH0000LB0001")
        form.findViewById<EditText>(R.id.inputReceiverName).setText("Niran Chai")
        // One photo each for the source and the destination. The submit button waits for them
        // before it is enabled.
        shoot(activity, form.findViewById(R.id.srcRecyclerView))
        shoot(activity, form.findViewById(R.id.dstRecyclerView))
        val submit = form.findViewById<TextView>(R.id.quicklyPickSubmit)
        waitFor { submit.isEnabled }
        submit.performClick()
        // Waits until the server holds one collected parcel and the order fragment has left the
        // screen.
        KeeperScreens.waitLong { pickup.collected.size == 1 && !order.isAdded }
        val parcel = pickup.collected.single()
        assertEquals("TH0000LB0001", parcel["pno"])
        assertEquals(1500, parcel["weight"])
        assertEquals("10500", parcel["dst_postal_code"])
        assertEquals("Niran Chai", parcel["dst_name"])

        // Once its photos are up (the upload work waits for a working network), the row's edit opens the order with
        // them (t3/find); its item type changed there is submitted (t3/update).
        DeviceNetwork.validated()
        // Two photos, one from the source cell and one from the destination cell, must be on the
        // server before the edit screen can show them.
        KeeperScreens.waitLong { AppTestSupport.part<BackgroundEndpoints>(server).parcelPhotos["TH0000LB0001"]?.size == 2 }
        scan.requireView().findViewById<TitleBar>(R.id.titleBar).back.performClick()
        waitFor { activity.topFragment is QuickPickDetailFragment }
        activity.findViewById<View>(R.id.parcelNumber).performClick()
        val rows = KeeperScreens.find<QuickParcelListFragment>(activity).requireView().findViewById<RecyclerView>(R.id.quickList)
        waitFor { rows.adapter?.itemCount == 1 }
        // Taps the row's edit bar, not the row itself. The row itself opens the preview, as at the
        // end of this test.
        PickupScreens.clickRow(rows, 0, R.id.editBar)
        val edit = KeeperScreens.find<EditLabelOrderFragment>(activity).requireView()
        // The edit screen loads the saved order and its photos after opening, so this waits for
        // one image in each list and for the type field to become clickable.
        waitFor { photos(edit).all { it.size == 1 } && edit.findViewById<View>(R.id.typeChoose).hasOnClickListeners() }
        assertEquals(listOf(1, 1), photos(edit).map { it.size })
        edit.findViewById<View>(R.id.typeChoose).performClick()
        val editTypes = ShadowDialog.getLatestDialog().findViewById<GridView>(R.id.gv_type)
        // Picks the type at position 2. The server's parcel then holds article_category 3, which
        // the preview later shows as "Electronics".
        editTypes.performItemClick(editTypes.adapter.getView(2, null, editTypes), 2, 2)
        edit.findViewById<EditText>(R.id.barCode).setText("TH0000LB0001")
        waitFor { edit.findViewById<View>(R.id.quicklyPickSubmit).isEnabled }
        edit.findViewById<View>(R.id.quicklyPickSubmit).performClick()
        // The parcel is the same map the server keeps in pickup.collected, so the update from
        // t3/update shows in it without a new lookup.
        KeeperScreens.waitLong { parcel["article_category"] == 3 && activity.topFragment is QuickParcelListFragment }
        activity.onBackPressed()
        val done = activity.findViewById<View>(R.id.tvCompletePickup)
        waitFor { activity.topFragment is QuickPickDetailFragment && done.isEnabled }
        // The middle text of the parcel-count tab reads "1", the single parcel collected.
        assertEquals("1", activity.findViewById<TabView>(R.id.parcelNumber).tvMiddle.text.toString())
        done.performClick()
        // Taps the right button of the first complete dialog. A second question follows because
        // orders remain unreceived.
        PickupScreens.tapInDialog(R.id.rightBtn)
        // The customer's orders are not all received: a second question, whose left button finishes the pickup.
        waitFor { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.tv_hint) != null }
        assertEquals(activity.getString(R.string.current_customer_not_received_hint),
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_hint).text.toString())
        assertEquals("Finish pickup", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.left_btn).text.toString())
        PickupScreens.tapInDialog(R.id.left_btn)
        // The pickup is finished on both sides: the server's state is FINISHED and the detail's
        // state is 2.
        waitFor { pickup.state() == PickupEndpoints.FINISHED && activity.mQuickPickupDetail!!.state == 2 }
        assertTrue(server.paths().contains("POST /api/courier/v1/t3/finish/609"))

        // The finished pickup's parcels: the row opens the label order's preview (t3/find); the receipt prints.
        activity.findViewById<View>(R.id.parcelNumber).performClick()
        val list = KeeperScreens.find<QuickParcelListFragment>(activity)
        val print = list.requireView().findViewById<View>(R.id.printReturn)
        waitFor { print.visibility == View.VISIBLE }
        // The print button appears on the list of a finished pickup. The receipt must name the
        // parcel's code.
        PickupScreens.print(activity, print, printer)
        waitFor { printer.pages().isNotEmpty() }
        assertTrue(printer.texts().toString(), printer.texts().any { it.contains("TH0000LB0001") })
        // Tapping the row, not its edit bar, opens PreviewLabelOrderFragment, which fetches the
        // order through t3/find.
        PickupScreens.clickRow(list.requireView().findViewById(R.id.quickList), 0)
        val preview = KeeperScreens.find<PreviewLabelOrderFragment>(activity).requireView()
        waitFor { server.paths().contains("GET /api/courier/v1/t3/find/TH0000LB0001") }
        waitFor { preview.findViewById<EditText>(R.id.inputReceiverName).text.toString() == "Niran Chai" }
        assertEquals("Niran Chai", preview.findViewById<EditText>(R.id.inputReceiverName).text.toString())
        assertEquals("Electronics", preview.findViewById<TabView>(R.id.typeChoose).tvMiddle.text.toString())
        // Shows 1500 as "1.50Kg", then a line break, then the sum of the sizes: 20 + 15 + 10 =
        // 45cm.
        assertEquals("1.50Kg \n45cm", preview.findViewById<TabView>(R.id.chooseWeight).tvMiddle.text.toString())
        val shown = photos(preview).map { it.single().path }
        // photos lists the source first and the destination second, so the source file path must
        // contain "/SRC-" and the destination path "/DST-".
        assertTrue(shown.toString(), shown[0].contains("/SRC-") && shown[1].contains("/DST-"))
    }

    /**
     * The quick pickup of a customer who ships weighed (506). Its code with a weight asks whether the courier
     * weighs on site: "Weigh on site" makes the device form ask for a weight before it submits; the courier changes his
     * mind, and asked again, "Don't weigh" submits it with none typed, and its print hint prints the waybill
     * (PrintT3Impl). The pickup weighs no parcels now, so its code without a weight is refused. The collected parcel
     * opens the device preview; the list's edit opens the device edit, whose heavier weight saves through t3/update and
     * is priced again.
     */
    @Test
    fun weighedCustomersCodeAsksToWeighThenPrintsPreviewsAndIsRepricedOnEdit() {
        // The printer prints the waybill from the print hint that appears after the "Don't weigh"
        // answer.
        val printer = PickupScreens.pairPrinter()
        PickupScreens.waitForConfig("article_category", 3)
        val activity = PickupScreens.open(server, QuickPickDetailFragment::class.java, 506)
        waitFor { activity.mQuickPickupDetail != null }
        activity.findViewById<View>(R.id.tvPickup).performClick()
        val scan = KeeperScreens.find<BaseQuickFragment>(activity)
        // Each call types the same code again on the scan screen, checks the on-site weighing
        // question and its two buttons, taps one of them and returns the device form that opens.
        fun answer(button: Int): AddDeviceLabelOrderFragment {
            PickupScreens.typeNumber(activity, scan, "TH0000WS0001")
            val ask = shown<HintDialog>().hintView
            assertEquals("Will you weigh the parcels on site?", ask.findViewById<TextView>(R.id.hint_message).text.toString())
            assertEquals(listOf("Weigh on site", "Don't weigh"),
                listOf(R.id.btn_left, R.id.btn_right).map { ask.findViewById<TextView>(it).text.toString() })
            ask.findViewById<View>(button).performClick()
            return KeeperScreens.find<AddDeviceLabelOrderFragment>(activity)
        }
        // "Weigh on site" opens the device form with its weight dialog already up, and its submit
        // stays disabled until a weight is entered.
        val weighed = answer(R.id.btn_left).requireView().findViewById<View>(R.id.quicklyPickSubmit)
        shown<WeightInputDialog>()
        assertFalse(weighed.isEnabled)
        PickupScreens.weigh("2.5", 20, 15, 10)
        waitFor { weighed.isEnabled }
        assertTrue(weighed.isEnabled)

        // Asked again, "Don't weigh" submits without a weight dialog. The print hint with
        // printRightNow then shows.
        answer(R.id.btn_right)
        waitFor { ShadowDialog.getShownDialogs().any { it.isShowing && it.findViewById<View>(R.id.printRightNow) != null } }
        // Takes the last showing dialog that has printRightNow, since other dialogs may have shown
        // after it.
        val hint = ShadowDialog.getShownDialogs().last { it.isShowing && it.findViewById<View>(R.id.printRightNow) != null }
        val order = ParcelToolEndpoints.of(server).labelOrders.getValue("TH0000WS0001")
        // Without a weight typed, the server's label order holds weighing category 3 and weight
        // 2000.
        assertEquals(3, order["parcel_weighing_category"].asInt)
        assertEquals(2000, order["weight"].asInt)
        PickupScreens.print(activity, hint.findViewById(R.id.printRightNow), printer)
        waitFor { printer.pages().isNotEmpty() }
        assertTrue(printer.texts().toString(), printer.texts().any { it.contains("TH0000WS0001") })
        assertTrue(printer.texts().toString(), printer.texts().contains("Chiang Mai"))

        // This second code carries no weight. The pickup is no longer weighing parcels, so the
        // code is refused with a toast and no label order is created for it.
        PickupScreens.typeNumber(activity, scan, "TH0000WS0002")
        val refusal = activity.getString(R.string.this_parcel_dont_support_the_method)
        waitFor { ShadowToast.getTextOfLatestToast() == refusal }
        assertEquals(refusal, ShadowToast.getTextOfLatestToast())
        assertFalse(ParcelToolEndpoints.of(server).labelOrders.containsKey("TH0000WS0002"))

        scan.requireView().findViewById<TitleBar>(R.id.titleBar).back.performClick()
        waitFor { activity.topFragment is QuickPickDetailFragment }
        activity.findViewById<View>(R.id.parcelNumber).performClick()
        val rows = KeeperScreens.find<QuickParcelListFragment>(activity).requireView().findViewById<RecyclerView>(R.id.quickList)
        waitFor { rows.adapter?.itemCount == 1 }
        PickupScreens.clickRow(rows, 0)
        val preview = KeeperScreens.find<PreviewDeviceLabelOrderFragment>(activity).requireView()
        // The preview fills its fields after loading, so this waits for the parcel code before
        // checking the other fields.
        val pno = preview.findViewById<TabView>(R.id.packCodeID).tvMiddle
        waitFor { pno.text.toString() == "TH0000WS0001" }
        assertEquals("TH0000WS0001", pno.text.toString())
        assertEquals("Documents", preview.findViewById<TabView>(R.id.typeChoose).tvMiddle.text.toString())
        // 2000 is shown as "2.00Kg", and with no size entered the size part reads 0cm.
        assertEquals("2.00Kg/0cm", preview.findViewById<TabView>(R.id.chooseWeight).tvMiddle.text.toString())
        assertEquals("Anong Dee 0813330011", preview.findViewById<TextView>(R.id.receiveUserPhone).text.toString())
        assertTrue(preview.findViewById<TextView>(R.id.feeView).text.toString().contains("60.00"))

        activity.onBackPressed()
        waitFor { activity.topFragment is QuickParcelListFragment }
        PickupScreens.clickRow(rows, 0, R.id.editBar)
        val edit = KeeperScreens.find<EditDeviceOrderFragment>(activity).requireView()
        val weight = edit.findViewById<TabView>(R.id.chooseWeight)
        // The weight tab becomes clickable and shows "2.00" only once the saved order has loaded
        // into the edit form.
        waitFor { weight.hasOnClickListeners() && weight.tvMiddle.text.startsWith("2.00") }
        weight.performClick()
        // The heavier weight "4" is stored as 4000 and priced again by the server.
        PickupScreens.weigh("4", 20, 15, 10)
        val save = edit.findViewById<View>(R.id.quicklyPickSubmit)
        waitFor { save.isEnabled }
        save.performClick()
        KeeperScreens.waitLong { activity.topFragment is QuickParcelListFragment }
        assertEquals(4000, ParcelToolEndpoints.of(server).labelOrders.getValue("TH0000WS0001")["weight"].asInt)
        val parcel = PickupEndpoints.of(server).pickups.getValue(506).collected.single()
        // The amount is in hundredths: 7500 is shown on the row as "75.00".
        assertEquals(7500, parcel["total_amount"])
        // The RecyclerView creates its view holders only after it has been measured and laid out.
        // Without this, findViewHolderForAdapterPosition returns null.
        rows.measure(0, 0); rows.layout(0, 0, 1080, 1920)
        assertEquals("75.00", rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.priceFee).text.toString())
    }

    /** The source and the destination photos a label order's screen shows. */
    private fun photos(form: View) = listOf(R.id.srcRecyclerView, R.id.dstRecyclerView)
        .map { (form.findViewById<RecyclerView>(it).adapter as PickAdapter).images.orEmpty() }

    /**
     * A Lazada quick pickup with orders still uncollected: completing asks a cancel reason for each (LazadaCancelParcelFragment),
     * then the courier's signature and the customer's name (CancelPickupLazadaListFragment); the server cancels them and finishes the pickup.
     */
    @Test
    @Config(shadows = [NumericAddressShadow::class])
    fun lazadaPickupCancelsItsUncollectedOrdersBeforeItFinishes() {
        // Pickup 502 is already held by the server. One collected parcel is added to it before the
        // screen opens, so the detail loads with that parcel on it.
        val pickup = endpoints.pickups[502]!!
        pickup.collected.add(mutableMapOf<String, Any>("pno" to "TH0000LZ0009", "weight" to 1000, "total_amount" to 3000))
        val activity = PickupScreens.open(server, QuickPickDetailFragment::class.java, 502)
        val done = activity.findViewById<View>(R.id.tvCompletePickup)
        waitFor { activity.mQuickPickupDetail != null && done.isEnabled }
        done.performClick()
        // The same two answers as in the first test: the right button of the complete dialog, then
        // the finish choice, which opens the cancel-reason screen.
        PickupScreens.tapInDialog(R.id.rightBtn)
        PickupScreens.tapInDialog(R.id.left_btn)
        val reasons = KeeperScreens.find<LazadaCancelParcelFragment>(activity).requireView()
        val rows = reasons.findViewById<RecyclerView>(R.id._recycler)
        // Two rows, one for each uncollected order.
        waitFor { rows.adapter?.itemCount == 2 }
        // The list is laid out so that its view holders exist. Each row's spinner is then set to
        // position 1, and the list is laid out again after the selections.
        rows.measure(0, 0); rows.layout(0, 0, 1080, 1920)
        (0..1).forEach { rows.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<Spinner>(R.id._spinner).setSelection(1) }
        rows.measure(0, 0); rows.layout(0, 0, 1080, 1920)
        waitFor { true }
        reasons.findViewById<View>(R.id._confirm).performClick()
        val signer = KeeperScreens.find<CancelPickupLazadaListFragment>(activity).requireView()
        // The signature screen takes the courier's signature and the customer's name before its
        // confirm is tapped.
        DeliverySupport.sign(activity)
        signer.findViewById<EditText>(R.id.editText).setText("Kanya")
        signer.findViewById<View>(R.id._confirm).performClick()
        KeeperScreens.waitLong { pickup.state() == PickupEndpoints.FINISHED }
        // Only the two uncollected codes are cancelled. The collected parcel added above is not
        // among them.
        assertEquals(server.paths().toString(), setOf("TH0000LZ0001", "TH0000LZ0002"), pickup.cancelledPnos.keys)
        assertTrue(server.paths().contains("POST /api/courier/v1/t3/finish/502"))
    }
}
