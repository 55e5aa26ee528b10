package com.velmebex.express.pickup

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.provider.CallLog
import android.view.View
import com.velmebex.express.address.AddressDetailFragment
import com.velmebex.express.address.CollectAddressFragment
import com.velmebex.express.view.CenterDialog
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.google.gson.Gson
import com.velmebex.core.activity.ShellActivity
import com.velmebex.express.AppTestSupport
import com.velmebex.express.AppTestSupport.waitFor
import com.velmebex.express.authentication.AuthenticationActivity
import com.velmebex.express.authentication.AuthenticationConfirmFragment
import com.velmebex.express.authentication.AuthenticationIdCardFragment
import com.velmebex.express.bigbar.courier.vip.VipPickupIndexFragment
import com.velmebex.express.bigbar.keeper.KeeperScreens
import com.velmebex.express.main.ExpressActivity
import com.velmebex.express.main.ShadowWordUtil
import com.velmebex.express.pickup.fill.BaseFillFragment
import com.velmebex.express.pickup.fill.TaskFillFragment
import com.velmebex.express.pickup.fill.TaskNewFillFragment
import com.velmebex.express.util.ParcelTextFormatter
import com.velmebex.widget.titlebar.TitleBar
import com.velmebex.express.pickup.type3.QuickPickDetailFragment
import com.velmebex.express.pickup.type4.ChooseStoreFragment
import com.velmebex.express.pickup.type4.PickupTaskDetailFragment
import com.velmebex.express.pickup.type5.JDChooseStoreFragment
import com.velmebex.express.pickup.type5.TypeFiveTaskDetailsFragment
import com.velmebex.express.static_resource_lib.StaticResourceProvider
import com.velmebex.express.task.data.AddressData
import com.velmebex.express.upload.NumericAddressShadow
import com.velmebex.stub.ParcelToolEndpoints
import com.wildma.idcardcamera.camera.CameraActivity
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.time.Duration
import com.velmebex.express.bigbar.courier.BigCustPickupFragment
import com.velmebex.express.courier.R
import com.velmebex.express.pickup.type1.PickDetailFragment
import com.velmebex.express.pickup.type2.KAPickDetailFragment
import com.velmebex.express.pickup.type4.TypeFourPickDetailFragment
import com.velmebex.express.pickup.type4.pickup.TypeFourBasePickupFragment
import com.velmebex.express.pickup.type4.sign.StaffSignActivity
import com.velmebex.express.delivery.DeliverySupport
import com.velmebex.express.pickup.type5.TypeFivePickupDetailFragment
import com.velmebex.express.task.data.PickupData
import com.velmebex.stub.CourierServer
import com.velmebex.stub.PickupEndpoints
import com.velmebex.widget.tabview.TabView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Pickup jobs from the app's start: log in, then open the pickup from its row on the main screen's
 * Task tab (PickupScreens.open), against the courier server stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWordUtil::class], instrumentedPackages = ["com.velmebex.express.util.WordUtil"])
class PickupTest {
    private lateinit var server: CourierServer
    private lateinit var mainScreen: Intent

    @Before
    fun logIn() {
        server = AppTestSupport.startServer()
        mainScreen = AppTestSupport.login(server)
    }

    @After
    fun stopServer() {
        server.stop()
    }

    /** PickupActivity as the Task tab's row of a started pickup opens it, on the screen of the task's category. */
    private fun openPickup(screen: Class<*>, taskId: Int): PickupActivity = PickupScreens.open(server, screen, taskId)

    private fun tabText(activity: PickupActivity, id: Int): String =
        activity.findViewById<TabView>(id).tvMiddle.text.toString()

    /** A 7-Eleven (speed_d) pickup shows the orders the server says are still to collect. */
    @Test
    fun sevenElevenPickupShowsTheOrdersToCollect() {
        val activity = openPickup(TypeFourPickDetailFragment::class.java, 503)
        waitFor { activity.mTypeFourPickDetail != null }
        assertTrue(server.paths().contains("GET /api/courier/v1/speed_d/pickup/503/detail"))
        assertEquals(2, activity.mTypeFourPickDetail!!.not_collected_parcels.size)
        assertEquals("2", tabText(activity, R.id.unPickupNumber))
        assertEquals("0", tabText(activity, R.id.parcelNumber))
    }

    /**
     * The store staff's signature: "pick up" on an unsigned 7-Eleven pickup opens StaffSignActivity, which
     * can't be sent before the staff signs; the signature goes to OSS, the server keeps its key for the task, and
     * the pickup goes on, signed, to its scan screen.
     */
    @Test
    @Config(shadows = [NumericAddressShadow::class])
    fun sevenElevenStaffSignsBeforeThePickup() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = openPickup(TypeFourPickDetailFragment::class.java, 503)
        waitFor { activity.mTypeFourPickDetail != null }
        activity.findViewById<View>(R.id.tvPickup).performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(StaffSignActivity::class.java.name, started.intent.component!!.className)
        val sign = Robolectric.buildActivity(StaffSignActivity::class.java, started.intent).setup().get()
        sign.findViewById<EditText>(R.id.inputStoreStaffId).setText("S7001")
        val submit = sign.findViewById<View>(R.id.submitSign)
        assertTrue(!submit.isEnabled)
        DeliverySupport.sign(sign, R.id.toStaffSign)
        assertTrue(submit.isEnabled)
        submit.performClick()
        waitFor { sign.isFinishing }
        val sent = PickupEndpoints.of(server).staffSignatures[503]!!
        assertEquals("S7001", sent["speed_staff_id"].asString)
        assertTrue(ParcelToolEndpoints.of(server).uploads.containsKey(sent["image_key"].asString))
        shadowOf(activity).receiveResult(started.intent, shadowOf(sign).resultCode, shadowOf(sign).resultIntent)
        waitFor { activity.topFragment is TypeFourBasePickupFragment }
        assertTrue(activity.mPickTaskDetail!!.signature_enabled)
    }

    /** A JD pickup shows its one order to collect. */
    @Test
    fun jdPickupShowsTheOrderToCollect() {
        val activity = openPickup(TypeFivePickupDetailFragment::class.java, 504)
        waitFor { activity.mTypeFivePickDetail != null }
        assertTrue(server.paths().contains("GET /api/courier/v1/jd/pickup/504/detail"))
        assertNotNull("toast: " + ShadowToast.getTextOfLatestToast() + " calls: " + server.paths(), activity.mTypeFivePickDetail)
        assertEquals("TH0000JD0001", activity.mTypeFivePickDetail!!.not_collected_parcels[0].pno)
    }

    /**
     * A standard pickup's detail shows the counts the server holds for it; "Not collected (2)" lists the two
     * orders the customer booked. One opens its form with its addresses filled in, is weighed and collected; the other
     * is cancelled on its form. With none left, "Finish pickup" shows the count and total and finishes the pickup.
     */
    @Test
    fun standardPickupCollectsOrCancelsItsBookedOrdersAndFinishes() {
        PickupScreens.waitForConfig("article_category", 3)
        val pickup = PickupEndpoints.of(server).pickups[501]!!
        val activity = openPickup(PickDetailFragment::class.java, 501)
        waitFor { activity.mPickupDetail != null }
        assertTrue(server.paths().contains("GET /api/courier/v1/ticket/pickups/501"))
        waitFor { tabText(activity, R.id.unPickupNumber) == "2" }
        assertEquals("0", tabText(activity, R.id.parcelNumber))
        assertEquals("Call the customer", activity.findViewById<TextView>(R.id.dialPhone).text.toString())
        assertEquals(null, activity.findViewById<View>(R.id.left_btn))

        activity.findViewById<View>(R.id.unPickupNumber).performClick()
        waitFor { activity.topFragment is UnPickupFragment }
        val unPicked = activity.topFragment!!.requireView()
        assertEquals("Not collected (2)", unPicked.findViewById<TitleBar>(R.id.title).tvTitle.text.toString())
        val orders = unPicked.findViewById<RecyclerView>(R.id.rv_unpickup)
        assertEquals(2, orders.adapter!!.itemCount)
        PickupScreens.clickRow(orders, 0)
        waitFor { activity.topFragment is TaskFillFragment }
        val form = activity.topFragment as TaskFillFragment
        assertEquals("Malee Shop", form.mDeliverAddressData!!.name)
        assertEquals("9 Ratchadamnoen Road", form.mReceiverAddressData!!.detail_address)
        waitFor { form.requireView().findViewById<View>(R.id.submit).hasOnClickListeners() }
        form.requireView().findViewById<View>(R.id.tab_weight).performClick()
        PickupScreens.weigh("1", 10, 10, 10)
        waitFor { form.mDeliveryPrice > 0 }
        form.requireView().findViewById<View>(R.id.submit).performClick()
        PickupScreens.tapInDialog(com.velmebex.common.R.id.btn_left)
        // collected: the form hides its cancel action once the server's reply is applied
        waitFor { form.requireView().findViewById<TitleBar>(R.id.fill_title).tvRight.visibility == View.GONE }
        assertEquals(listOf("UO5010001"), pickup.collected.map { it["user_order_id"] })

        activity.onBackPressed()
        waitFor { activity.topFragment is UnPickupFragment && orders.adapter!!.itemCount == 1 }
        PickupScreens.clickRow(orders, 0)
        waitFor { activity.topFragment is TaskFillFragment }
        val other = activity.topFragment as TaskFillFragment
        waitFor { other.requireView().findViewById<View>(R.id.submit).hasOnClickListeners() }
        other.requireView().findViewById<TitleBar>(R.id.fill_title).tvRight.performClick()
        PickupScreens.tapInDialog(com.velmebex.common.R.id.btn_left)
        waitFor { other.requireView().findViewById<View>(R.id.cancelFlag).visibility == View.VISIBLE }
        assertEquals(listOf<Any?>(), pickup.userOrders.map { it["user_order_id"] })
        activity.onBackPressed()
        waitFor { activity.topFragment is UnPickupFragment }
        assertEquals(View.VISIBLE, unPicked.findViewById<View>(R.id.ll_nodata).visibility)

        val hint = PickupScreens.finishFromDetail(activity, pickup)
        val total = ParcelTextFormatter.getMoneyText((pickup.collected[0]["total_amount"] as Number).toInt())
        assertTrue(hint, hint.contains(":1 ") && hint.endsWith(total))
    }

    /**
     * The big-customer pickup: a key-account pickup opens its weighing list; a scanned order of the
     * customer is collected by the server and listed; a number that is not one of its orders is refused.
     */
    @Test
    fun keyAccountPickupCollectsAScannedOrder() {
        // the weighing list reads the phone's call log for the last call to the customer
        Robolectric.buildContentProvider(NoCallsLog::class.java).create(CallLog.AUTHORITY)
        val activity = openPickup(KAPickDetailFragment::class.java, 505)
        waitFor { activity.mPickupDetail != null }
        activity.findViewById<View>(R.id.tvPickup).performClick()
        waitFor { activity.topFragment is BigCustPickupFragment }
        val screen = activity.topFragment as BigCustPickupFragment
        PickupScreens.typeNumber(activity, screen, "TH0000KA0001")
        waitFor { screen.requireView().findViewById<TextView>(R.id.pick_number).text.toString() == "1" }
        assertEquals("1", screen.requireView().findViewById<TextView>(R.id.pick_number).text.toString())
        assertEquals(listOf("TH0000KA0001"), PickupEndpoints.of(server).pickups[505]!!.collected.map { it["pno"] })
        assertEquals(1, activity.mPickupDetail!!.collected_parcel_number)

        val toast = ShadowToast.getTextOfLatestToast()
        PickupScreens.typeNumber(activity, screen, "TH0000XX9999")
        waitFor { ShadowToast.getTextOfLatestToast() != toast }
        assertEquals("TH0000XX9999 is not an order of this customer", ShadowToast.getTextOfLatestToast())
        assertEquals(1, PickupEndpoints.of(server).pickups[505]!!.collected.size)
    }

    /**
     * The courier's big-bar menu on the main screen: the pickup group's popup, then the tile of this tag (0 "tiandan",
     * 1 "saomiao", 2 "take_photo", 3 "sell_material", 4 "vip"). Returns the main screen.
     */
    private fun clickPickupTile(position: Int): ExpressActivity = PickupScreens.pickupTile(mainScreen, position)

    /** The screen the main screen opened next (waits for it, as the tile may ask the server first). */
    private fun nextScreen(main: Activity): Intent {
        var next: Intent? = null
        waitFor { next = next ?: shadowOf(main).nextStartedActivity; next != null }
        return next ?: error("the tile opened no screen")
    }

    /**
     * The scan tile "saomiao": the server holds a quick pickup the courier started and did not finish, so
     * the tile opens that pickup's detail with the parcel collected so far.
     */
    @Test
    fun scanTileReopensTheUnfinishedQuickPickup() {
        PickupEndpoints.of(server).pickups[502]!!.collected.add(mutableMapOf<String, Any>("pno" to "TH0000LZ0009", "weight" to 1000, "total_amount" to 3000))
        val next = nextScreen(clickPickupTile(1))
        assertTrue(server.paths().contains("GET /api/courier/v1/t3/get_unfinished_pickup"))
        assertEquals(QuickPickDetailFragment::class.java.canonicalName, next.getStringExtra(ShellActivity.FRAGMENT_KEY))
        val activity = Robolectric.buildActivity(PickupActivity::class.java, next).setup().get()
        waitFor { activity.mQuickPickupDetail != null && tabText(activity, R.id.parcelNumber) == "1" }
        assertEquals(502, activity.mPickTaskDetail!!.id)
        assertEquals("Lazada Seller", activity.mPickTaskDetail!!.src_name)
        assertEquals("1", tabText(activity, R.id.parcelNumber))
    }

    /** With no unfinished quick pickup the scan tile opens the number input. */
    @Test
    fun scanTileWithNothingUnfinishedOpensTheNumberInput() {
        val next = nextScreen(clickPickupTile(1))
        assertTrue(server.paths().contains("GET /api/courier/v1/t3/get_unfinished_pickup"))
        assertEquals(QuickInputNumberFragment::class.java.canonicalName, next.getStringExtra(ShellActivity.FRAGMENT_KEY))
    }

    /**
     * The "vip" tile: 7-Eleven, a warehouse found by a part of its name, "start pickup": the server opens a
     * speed_d pickup task for the courier at that warehouse, and its task detail shows it.
     */
    @Test
    fun vipTileOpensASevenElevenPickupTaskAtTheChosenWarehouse() {
        val intent = Intent(RuntimeEnvironment.getApplication(), PickupActivity::class.java)
            .putExtra(ShellActivity.FRAGMENT_KEY, VipPickupIndexFragment::class.java.canonicalName)
        val activity = Robolectric.buildActivity(PickupActivity::class.java, intent).setup().get()
        activity.findViewById<View>(R.id.sevenElven).performClick()
        waitFor { activity.topFragment is ChooseStoreFragment }
        val choose = activity.topFragment as ChooseStoreFragment
        val start = choose.requireView().findViewById<View>(R.id.startPickup)
        assertTrue(!start.isEnabled)
        choose.requireView().findViewById<View>(R.id.chooseStore).performClick()
        choose.requireView().findViewById<EditText>(R.id.inputStoreName).setText("sathorn")
        // the search waits for 200 ms without typing
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        val list = choose.requireView().findViewById<RecyclerView>(R.id.storeList)
        waitFor { list.adapter?.itemCount == 1 }
        assertTrue(server.paths().contains("GET /api/courier/v1/speed_d/warehouse_list"))
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertTrue(start.isEnabled)
        start.performClick()
        waitFor { activity.topFragment is PickupTaskDetailFragment }
        val task = PickupEndpoints.of(server).pickups.values.last()
        assertEquals(4, task.fields["pickup_category"])
        assertEquals(10001L, task.staffId)
        assertEquals("7-Eleven Sathorn Square", task.fields["src_name"])
        val detail = activity.topFragment.requireView()
        assertEquals("7-Eleven Sathorn Square", detail.findViewById<TabView>(R.id.customerName).tvMiddle.text.toString())
        assertEquals("Pick up", detail.findViewById<TextView>(R.id.tvPickup).text.toString())
        assertEquals("Call the customer", detail.findViewById<TextView>(R.id.dialPhone).text.toString())
        assertEquals(task.id, activity.mPickTaskDetail!!.id)
    }

    /** The "vip" tile, JD: the customer's only warehouse is chosen on opening; "start pickup" opens a JD pickup task there. */
    @Test
    fun vipTileOpensAJdPickupTaskAtItsOnlyWarehouse() {
        val intent = Intent(RuntimeEnvironment.getApplication(), PickupActivity::class.java)
            .putExtra(ShellActivity.FRAGMENT_KEY, VipPickupIndexFragment::class.java.canonicalName)
        val activity = Robolectric.buildActivity(PickupActivity::class.java, intent).setup().get()
        activity.findViewById<View>(R.id.JD).performClick()
        waitFor { activity.topFragment is JDChooseStoreFragment }
        val choose = activity.topFragment.requireView()
        val start = choose.findViewById<View>(R.id.startPickup)
        waitFor { start.isEnabled }
        assertEquals("JD Central Bang Na", choose.findViewById<TabView>(R.id.chooseStore).tvMiddle.text.toString())
        start.performClick()
        waitFor { activity.topFragment is TypeFiveTaskDetailsFragment }
        val task = PickupEndpoints.of(server).pickups.values.last()
        assertEquals(5, task.fields["pickup_category"])
        assertEquals("JD Central Bang Na", task.fields["src_name"])
        assertEquals(task.id, activity.mPickTaskDetail!!.id)
    }

    /**
     * The "vip" tile, Shopee: no quick pickup is unfinished, so the server's Shopee drop-off customer
     * (shopee/customer_info) opens a quick pickup for that customer.
     */
    @Test
    fun vipTileShopeeOpensAQuickPickupForTheServersShopeeCustomer() {
        val next = nextScreen(clickPickupTile(4))
        assertEquals(VipPickupIndexFragment::class.java.canonicalName, next.getStringExtra(ShellActivity.FRAGMENT_KEY))
        val activity = Robolectric.buildActivity(PickupActivity::class.java, next).setup().get()
        activity.findViewById<View>(R.id.shopee).performClick()
        waitFor { activity.topFragment is QuickPickDetailFragment }
        assertTrue(server.paths().contains("GET /api/courier/v1/shopee/customer_info"))
        assertEquals(2, activity.mPickTaskDetail!!.special_customer_type)
        assertEquals("Shopee Drop-off", activity.topFragment.requireView().findViewById<TabView>(R.id.customerName).tvMiddle.text.toString())
    }

    /**
     * The customer's ID card, as the number input opens it (BaseInputPhoneFragment.toAuthentication): the
     * camera stand-in hands over a picture of the card's front, the picture goes to the OSS address the server hands
     * out, and staff/approve records the check; the screen closes with the customer's profile. The submit is off when
     * the screen opens, and stays off without the agreement ticked.
     */
    @Test
    @Config(shadows = [NumericAddressShadow::class])
    fun idCardPhotoIsUploadedAndTheCustomerIsSentForApproval() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val intent = Intent(RuntimeEnvironment.getApplication(), AuthenticationActivity::class.java)
            .putExtra(ShellActivity.FRAGMENT_KEY, AuthenticationIdCardFragment::class.java.canonicalName)
            .putExtra(ShellActivity.PARAMS_KEY, Bundle().apply {
                putInt("approveState", 0)
                putString("customerId", null)
                putString("mobile", "0891234567")
                putInt("customerType", 1)
            })
        val activity = Robolectric.buildActivity(AuthenticationActivity::class.java, intent).setup().get()
        val submit = activity.findViewById<View>(R.id.confirmSubmit)
        assertTrue(!submit.isEnabled)
        fun shown(id: Int) = activity.findViewById<View>(id).isShown
        // It opens in ID-card photo mode: only the ID card's number input, no typed-number hint; Passport shows its own.
        assertTrue(shown(R.id.idCardNumberInput) && !shown(R.id.inputPassportNumber) && !shown(R.id.hintCredential))
        activity.findViewById<View>(R.id.passport).performClick()
        assertTrue(!shown(R.id.idCardNumberInput) && shown(R.id.inputPassportNumber))
        activity.findViewById<View>(R.id.id_card).performClick()
        photograph(activity, R.id.frontText)
        assertTrue(!submit.isEnabled)
        activity.findViewById<android.widget.CheckBox>(R.id.agreementCheck).isChecked = true
        assertTrue(submit.isEnabled)
        submit.performClick()
        val endpoints = PickupEndpoints.of(server)
        waitFor { endpoints.approvals.isNotEmpty() && activity.isFinishing }
        assertTrue(server.paths().contains("GET /api/courier/v1/staff/approve/upload_photos"))
        val uploads = ParcelToolEndpoints.of(server).uploads
        val sent = endpoints.approvals[0]
        assertEquals("0891234567", sent["mobile"])
        assertEquals(1, sent["nationality_category"])
        val key = (sent["image_list"] as List<*>).single()
        assertTrue(uploads[key]!!.size > 100)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val profile = shadowOf(activity).resultIntent.getSerializableExtra(AuthenticationIdCardFragment.CUSTOMER_INFO)
                as com.velmebex.express.task.data.UserProfile
        assertEquals("0891234567", profile.major_mobile)
    }

    /** On the ID card screen, [side] tapped: the ID-card camera (its stand-in) hands its picture back. */
    private fun photograph(activity: Activity, side: Int) {
        activity.findViewById<View>(side).performClick()
        val camera = shadowOf(activity).nextStartedActivityForResult
        assertEquals(CameraActivity::class.java.name, camera.intent.component!!.className)
        val shot = Robolectric.buildActivity(CameraActivity::class.java, camera.intent).create().get()
        shadowOf(activity).receiveResult(camera.intent, shadowOf(shot).resultCode, shadowOf(shot).resultIntent)
    }

    /**
     * From the scan tile: the customer found by the typed number is off the white list, and the courier finds
     * it "not the same" as the server's record; the front of its ID card (the only side the screen offers) is
     * photographed and uploaded, the server records it, and that record's id comes back to the quick pickup the number input opens.
     */
    @Test
    @Config(shadows = [NumericAddressShadow::class])
    fun scanTileCustomerNotTheSameIsRecordedFromTheIdPhoto() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val endpoints = PickupEndpoints.of(server)
        endpoints.whiteList.remove("CL501")
        val input = KeeperScreens.open<QuickInputNumberFragment>(nextScreen(clickPickupTile(1)))
        val pickup = input.requireActivity() as PickupActivity
        input.requireView().findViewById<EditText>(R.id.inputCellPhone).setText("0812345678")
        input.requireView().findViewById<View>(R.id.phoneConfirm).performClick()
        PickupScreens.tapInDialog(R.id.btn_left)
        waitFor { pickup.topFragment is AuthenticationConfirmFragment }
        pickup.topFragment!!.requireView().findViewById<View>(R.id._inequality).performClick()
        val started = shadowOf(pickup).nextStartedActivityForResult
        val check = Robolectric.buildActivity(AuthenticationActivity::class.java, started.intent).setup().get()
        // Input is off here: no agreement and no number input shows.
        assertTrue(listOf(R.id.agreementCheck, R.id.idCardNumberInput, R.id.inputPassportNumber).none { check.findViewById<View>(it).isShown })
        photograph(check, R.id.frontText)
        check.findViewById<View>(R.id.confirmSubmit).performClick()
        waitFor { check.isFinishing }
        val record = endpoints.approveRecords["CL501"]!!
        assertEquals(1, (record["images_list"] as List<*>).size)
        shadowOf(pickup).receiveResult(started.intent, shadowOf(check).resultCode, shadowOf(check).resultIntent)
        waitFor { pickup.topFragment is QuickPickDetailFragment }
        assertEquals(record["id"], pickup.mPickTaskDetail!!.pickup_approve_record_id)
    }

    /**
     * The fill form's receiver: on the address screen the typed phone's saved address is taken and its detail retyped;
     * the server recommends the address as it keeps it, then the one as typed, and the courier takes the first.
     */
    private fun chooseReceiver(activity: PickupActivity, form: BaseFillFragment) {
        val input = PickupScreens.savedReceiver(server, activity, form)
        assertEquals("Niran", input.findViewById<EditText>(R.id.input_username).text.toString())
        input.findViewById<EditText>(R.id.input_detialadress).setText("5 moon muang  road")
        input.findViewById<View>(R.id.confirmInput).performClick()
        waitFor { ShadowDialog.getLatestDialog() is CenterDialog }
        val offered = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id._recycler)
        // The server's address, then the one as typed.
        assertEquals(2, offered.adapter!!.itemCount)
        PickupScreens.clickRow(offered, 0)

        waitFor { activity.topFragment is TaskNewFillFragment && form.mReceiverAddressData != null }
    }

    /** A walk-in standard pickup [taskId] of Somsak Tailor opened from its row, and "pick up": its parcel form, ready. */
    private fun openForm(taskId: Int): Pair<PickupActivity, TaskNewFillFragment> {
        PickupScreens.waitForConfig("article_category", 3)
        PickupEndpoints.of(server).addWalkInPickup(taskId, 10001, "Somsak Tailor", "0811112222")
        val activity = openPickup(PickDetailFragment::class.java, taskId)
        waitFor { activity.mPickupDetail != null }
        activity.findViewById<View>(R.id.tvPickup).performClick()
        waitFor { activity.topFragment is TaskNewFillFragment }
        val form = activity.topFragment as TaskNewFillFragment
        waitFor { form.articleCategoryList != null && form.requireView().findViewById<View>(R.id.submit).hasOnClickListeners() }
        return activity to form
    }

    /**
     * The fill form's receiver: the typed phone's saved address fills the form, its detail retyped; the server
     * recommends the address as it keeps it, which the courier takes; the form then shows the speed SLA for the
     * receiver's postal code. The type is chosen from the grid of the config's article types.
     */
    @Test
    fun fillFormTakesTheRecommendedReceiverAddressAndShowsItsSla() {
        val (activity, form) = openForm(508)
        PickupScreens.chooseType(form, 1)
        assertEquals("Clothes", tabText(activity, R.id.tab_type))

        chooseReceiver(activity, form)
        assertEquals("5 Moon Muang Road", form.mReceiverAddressData!!.detail_address)
        assertTrue(form.mReceiverAddressData!!.request_id!!.startsWith("RA"))
        val sla = form.requireView().findViewById<TextView>(R.id._sla)
        waitFor { sla.text.contains("Cut-off time 17:00") }
        assertTrue(sla.text.toString(), sla.text.startsWith(form.getString(R.string.estimated_delivery_time)))
    }

    /**
     * Beyond a standard pickup's detail: a walk-in standard pickup with nothing booked opens the parcel form; the sender is
     * the customer's address, the receiver and kind are filled in, the weight and size typed on the weighing dialogs; the price comes from the customer's own
     * rate rule (1 kg out of the province: 40 baht); confirming records the parcel at the server and the form turns
     * into its printed state, and back on the detail the courier finishes the pickup; the pickup's parcel list and
     * printed receipt show the weight, size and price. Submitting before the receiver is known is refused on the form.
     */
    @Test
    fun standardPickupFormIsPricedByTheRateRuleAndConfirmed() {
        val endpoints = PickupEndpoints.of(server)
        val (activity, form) = openForm(507)
        assertEquals("Somsak Tailor", form.mDeliverAddressData!!.name)

        form.requireView().findViewById<View>(R.id.submit).performClick()
        assertEquals(form.getString(R.string.hintInputCollectAddress), ShadowToast.getTextOfLatestToast())

        chooseReceiver(activity, form)
        PickupScreens.chooseType(form, 0)
        form.requireView().findViewById<View>(R.id.tab_weight).performClick()
        PickupScreens.weigh("1", 10, 10, 10)
        waitFor { form.mDeliveryPrice > 0 }
        assertEquals(4000, form.mDeliveryPrice)
        assertTrue(form.requireView().findViewById<TextView>(R.id.tvDetailFee).text.toString().contains("40"))

        form.requireView().findViewById<View>(R.id.submit).performClick()
        val confirm = ShadowDialog.getLatestDialog() as com.velmebex.widget.dialog.ConfirmDialog
        confirm.hintView.findViewById<View>(com.velmebex.common.R.id.btn_left).performClick()
        val pickup = endpoints.pickups[507]!!
        waitFor { ShadowToast.getTextOfLatestToast() == form.getString(R.string.hint_success_pickup) }
        assertEquals(form.getString(R.string.hint_success_pickup), ShadowToast.getTextOfLatestToast())
        // the form is locked: printing and a new parcel are offered
        assertEquals(1, form.pageStatus)
        val parcel = pickup.collected.single()
        assertEquals("Niran", parcel["dst_name"])
        assertEquals(1000, parcel["weight"])
        assertEquals(4000, (parcel["total_amount"] as Number).toInt())
        assertEquals(1, activity.mPickupDetail!!.collected_parcel_number)
        assertTrue(form.requireView().findViewById<TextView>(R.id.tvDetailFee).text.toString().contains("40"))

        // back on the detail, "finish pickup" and its confirmation close the task at the server
        PickupScreens.finishFromDetail(activity, pickup)
        assertTrue(server.paths().contains("POST /api/courier/v1/ticket/507"))
        assertEquals(2, activity.mPickTaskDetail!!.state)

        // the pickup's parcel list and its printed receipt show the parcel as weighed and priced
        activity.findViewById<View>(R.id.parcelNumber).performClick()
        val list = KeeperScreens.find<PickupListFragment>(activity)
        val rows = list.requireView().findViewById<ListView>(R.id.list_pickup)
        waitFor { rows.adapter.count == 1 }
        assertEquals("1.00Kg \n30cm", rows.adapter.getView(0, null, rows).findViewById<TextView>(R.id.weight).text.toString())
        val printer = PickupScreens.pairPrinter()
        PickupScreens.print(activity, list.requireView().findViewById(R.id.toPrintReturn), printer)
        waitFor { printer.pages().isNotEmpty() }
        assertTrue(printer.texts().toString(), printer.texts().containsAll(listOf("1.00", "Amount:40.00")))
    }

    /** A parcel confirm that the server refuses (the pickup was closed meanwhile) shows its message and leaves submit to tap again. */
    @Test
    fun refusedParcelConfirmLeavesSubmitToTapAgain() {
        val (activity, form) = openForm(507)
        chooseReceiver(activity, form)
        PickupScreens.chooseType(form, 0)
        form.requireView().findViewById<View>(R.id.tab_weight).performClick()
        PickupScreens.weigh("1", 10, 10, 10)
        waitFor { form.mDeliveryPrice > 0 }
        PickupEndpoints.of(server).pickups[507]!!.fields["state"] = PickupEndpoints.FINISHED

        val submit = form.requireView().findViewById<View>(R.id.submit)
        submit.performClick()
        (ShadowDialog.getLatestDialog() as com.velmebex.widget.dialog.ConfirmDialog).hintView
            .findViewById<View>(com.velmebex.common.R.id.btn_left).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "This pickup is already closed" && submit.isEnabled }
        assertEquals("This pickup is already closed", ShadowToast.getTextOfLatestToast())
        assertTrue(submit.isEnabled)
    }
}

/** The phone's call log (CallLog.Calls), which the test device lacks: no calls were made. */
class NoCallsLog : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?,
                       sortOrder: String?): Cursor = MatrixCursor(projection ?: arrayOf())
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}
