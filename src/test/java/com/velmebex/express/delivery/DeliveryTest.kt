package com.velmebex.express.delivery

import com.velmebex.express.bigbar.keeper.KeeperScreens
import android.app.Activity
import android.content.DialogInterface
import android.widget.EditText
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.velmebex.express.gbpay.UploadPayEvidenceFragment
import com.velmebex.express.util.DateTimeUtils
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog
import android.content.Intent
import android.provider.CallLog
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import com.google.gson.Gson
import com.velmebex.core.app.ExpressApplication
import com.velmebex.express.AppTestSupport
import com.velmebex.express.delivery.DeliverySupport.openDelivery
import com.velmebex.express.core.AppConfigImp
import com.velmebex.express.courier.R
import com.velmebex.express.task.TaskService
import com.velmebex.express.gbpay.CodePayFragment
import com.velmebex.express.airpay.AirPayFragment
import com.velmebex.express.flashpay.FlashPayFragment
import com.velmebex.express.main.CourierShellActivity
import com.velmebex.express.bigbar.courier.MarkScanFragment
import com.velmebex.express.bigbar.courier.TransferFragment
import com.velmebex.express.bigbar.courier.ChoseColleagueFragment
import com.velmebex.widget.titlebar.TitleBar
import com.velmebex.core.activity.ShellActivity
import com.velmebex.widget.tabview.TabView
import com.velmebex.express.parcel.ParcelService
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import com.velmebex.express.task.data.DeliveryData
import com.velmebex.stub.CourierServer
import com.velmebex.stub.MainEndpoints
import com.velmebex.stub.DeliveryEndpoints
import com.velmebex.widget.dialog.AwardDialog
import com.velmebex.widget.dialog.ConfirmDialog
import com.velmebex.widget.dialog.HintDialog
import com.velmebex.widget.flowlayout.TagFlowLayout
import com.velmebex.express.upload.NumericAddressShadow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/**
 * Delivery tasks opened the way the Task tab's row opens them (DeliveryActivity with the task's
 * fragment and the task under "deliveryData"), after logging in against the courier server stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NumericAddressShadow::class])
class DeliveryTest {
    private lateinit var server: CourierServer

    @Before
    fun setUp() {
        server = AppTestSupport.startServer()
        AppTestSupport.login(server)
    }

    @After
    fun stopServer() = server.stop()

    private fun endpoints(): DeliveryEndpoints = DeliverySupport.endpoints(server)

    /** The text a tag of a TagFlowLayout shows (the tag view or the first TextView inside it). */
    private fun textOf(v: View): String = when (v) {
        is TextView -> v.text.toString()
        is ViewGroup -> (0 until v.childCount).map { textOf(v.getChildAt(it)) }.firstOrNull { it.isNotEmpty() } ?: ""
        else -> ""
    }

    /** On DeliveryTagFragment: taps the mark of that text in a list (the marks come with the config file that login downloaded). */
    private fun tapMark(screen: Activity, list: Int, wanted: String) {
        val marks = screen.findViewById<TagFlowLayout>(list)
        AppTestSupport.waitFor { (0 until marks.childCount).any { textOf(marks.getChildAt(it)) == wanted } }
        (0 until marks.childCount).map { marks.getChildAt(it) }.first { textOf(it) == wanted }.performClick()
        ShadowLooper.idleMainLooper()
    }

    /** On DeliveryTagFragment: picks "Parcel damaged" (a mark that needs nothing more) and confirms; returns the mark's text. */
    private fun chooseMark(screen: Activity): String {
        val wanted = "Parcel damaged"
        tapMark(screen, R.id.flowMark, wanted)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.markConfirm).visibility)
        screen.findViewById<View>(R.id.markConfirm).performClick()
        return wanted
    }

    /** The delivery task's mark screen, opened by its "mark" button. */
    private fun openMarks(activity: Activity): Pair<Intent, CourierShellActivity> {
        activity.findViewById<View>(R.id.tv_mark).performClick()
        val markIntent = shadowOf(activity).nextStartedActivityForResult.intent
        return markIntent to Robolectric.buildActivity(CourierShellActivity::class.java, markIntent).setup().get()
    }

    /** Opens the "biaoji" tile's screen (MarkScanFragment) as the tile does. */
    private fun openMarkTile(): Pair<Activity, MarkScanFragment> {
        val activity = Robolectric.buildActivity(CourierShellActivity::class.java,
            Intent(ExpressApplication.instance(), CourierShellActivity::class.java)
                .putExtra("fragment_class_name", MarkScanFragment::class.java.canonicalName)).setup().get()
        return activity to activity.supportFragmentManager.fragments.first { it is MarkScanFragment } as MarkScanFragment
    }

    @Test
    fun callButtonDialsTheCustomer() {
        val activity = openDelivery("TH0001A1")
        activity.findViewById<View>(R.id.ll_call).performClick()
        val dialog = ShadowDialog.getLatestDialog() as HintDialog
        dialog.hintView.findViewById<TextView>(R.id.btn_left).performClick()
        val dial = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:0812345678", dial.data.toString())
    }

    /** The message button's dialog holds the templates and "no template" only; a template opens the SMS screen with its text. */
    @Test
    fun messageButtonOffersTheTemplates() {
        val activity = openDelivery("TH0001A1")
        activity.findViewById<View>(R.id.ll_message).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val list = dialog.findViewById<ListView>(R.id.lvMessagetype)
        val content = list.parent as ViewGroup
        assertEquals(listOf(list, dialog.findViewById<View>(R.id.noChoseTemplete)), (0 until content.childCount).map { content.getChildAt(it) })
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        val sms = shadowOf(activity).nextStartedActivity
        assertEquals("smsto:0812345678", sms.data.toString())
        assertEquals(activity.resources.getStringArray(R.array.SMS_Templates)[0], sms.getStringExtra("sms_body"))
    }

    @Test
    fun transferWithoutColleagueChosenSendsNothing() {
        server.addStaff(CourierServer.Staff(10004, "Prasert Courier", "courier456", 1, "TH01010101"))
        val activity = openDelivery("TH0001A1")
        activity.findViewById<TextView>(R.id.tv_transfer).performClick()
        AppTestSupport.waitFor { activity.findViewById<TagFlowLayout?>(R.id.fl_colleague)?.childCount ?: 0 > 0 }
        activity.findViewById<TextView>(R.id.transfer_confrim).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(activity.getString(R.string.hint_choose_colleague), ShadowToast.getTextOfLatestToast())
        assertFalse(server.paths().any { it.endsWith("/transfer") })
        assertEquals(10001L, endpoints().parcels["TH0001A1"]!!.owner)
    }

    /** The transfer tile "zhuandan": the screen is titled and its row that opens the colleague list is named. */
    @Test
    fun transferTileShowsItsTitleAndColleagueRow() {
        val screen = DeliverySupport.openTile<TransferFragment>(CourierShellActivity::class.java)
        assertEquals("Transfer order", screen.requireView().findViewById<TitleBar>(R.id.titleBar).tvTitle.text.toString())
        val row = screen.requireView().findViewById<TabView>(R.id.tab_action)
        assertEquals("Colleague", row.tvName.text.toString())
        row.performClick()
        AppTestSupport.waitFor { screen.topFragment is ChoseColleagueFragment }
        assertTrue(screen.topFragment is ChoseColleagueFragment)
    }

    /** The server holds a reward for delivering the parcel (5.00); once signed, the award shows its amount. */
    @Test
    fun deliverAndSignConfirmsTheParcel() {
        val activity = openDelivery("TH0001A1")
        activity.findViewById<TextView>(R.id.tv_delivery_confrim).performClick()
        AppTestSupport.waitFor { activity.supportFragmentManager.fragments.any { it is SignerFragment } }
        DeliverySupport.sign(activity)
        activity.findViewById<TextView>(R.id.signConfirm).performClick()
        val parcel = endpoints().parcels["TH0001A1"]!!
        AppTestSupport.waitFor { parcel.state == 1 }
        assertEquals("server saw ${server.paths()}; toast ${ShadowToast.getTextOfLatestToast()}", 1, parcel.state)
        assertEquals("Malee Srisuk", parcel.signature!!.get("signer_content").asString)
        assertTrue(endpoints().uploads.containsKey(parcel.signature!!.get("sign_image_key").asString))
        AppTestSupport.waitFor { activity.supportFragmentManager.fragments.none { it is SignerFragment } }
        AppTestSupport.waitFor { ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS); ShadowDialog.getShownDialogs().any { it is AwardDialog } }
        val award = ShadowDialog.getShownDialogs().filterIsInstance<AwardDialog>().single()
        assertEquals("5.00", award.findViewById<TextView>(R.id.awardNumber).text.toString())
        // It shows in a dialog's theme, floating over the delivery screen.
        assertTrue(award.window!!.isFloating)
    }

    /** The signer types come with the config file (Recipient first, chosen), one chosen at a time; the chosen type is what is sent. */
    @Test
    fun chosenSignerTypeIsSentWithTheDelivery() {
        val activity = openDelivery("TH0001A1")
        activity.findViewById<TextView>(R.id.tv_delivery_confrim).performClick()
        AppTestSupport.waitFor { activity.supportFragmentManager.fragments.any { it is SignerFragment } }
        val types = activity.findViewById<TagFlowLayout>(R.id.choose_signer)
        AppTestSupport.waitFor { types.childCount == 3 }
        assertEquals(listOf("Recipient", "Family member", "Security guard"), (0 until types.childCount).map { textOf(types.getChildAt(it)) })
        assertTrue(types.getChildAt(0).isSelected)
        // One type at a time: choosing another drops the one chosen before.
        types.getChildAt(1).performClick()
        types.getChildAt(2).performClick()
        assertEquals(listOf(false, false, true), (0 until types.childCount).map { types.getChildAt(it).isSelected })
        activity.findViewById<EditText>(R.id.editText).setText("Somsak Guard")
        DeliverySupport.sign(activity)
        activity.findViewById<TextView>(R.id.signConfirm).performClick()
        val parcel = endpoints().parcels["TH0001A1"]!!
        AppTestSupport.waitFor { parcel.state == 1 }
        assertEquals("server saw ${server.paths()}; toast ${ShadowToast.getTextOfLatestToast()}", 2, parcel.signature!!.get("signer_category").asInt)
        assertEquals("Somsak Guard", parcel.signature!!.get("signer_content").asString)
        // The signer asks for the delivery reward, then goes back.
        AppTestSupport.waitFor { activity.supportFragmentManager.fragments.none { it is SignerFragment } }
    }

    @Test
    fun signingWithoutSignatureOrPhotoSendsNothing() {
        val activity = openDelivery("TH0001A1")
        activity.findViewById<TextView>(R.id.tv_delivery_confrim).performClick()
        AppTestSupport.waitFor { activity.supportFragmentManager.fragments.any { it is SignerFragment } }
        activity.findViewById<TextView>(R.id.signConfirm).performClick()
        // A stray "Session expired" toast can come first (seen once): wait for this one by its text.
        AppTestSupport.waitFor { ShadowToast.showedToast(activity.getString(R.string.hint_customer_signer)) }
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.hint_customer_signer)))
        assertFalse(server.paths().any { it.endsWith("/delivery_confirm") })
        assertEquals(0, endpoints().parcels["TH0001A1"]!!.state)
    }

    @Test
    fun transferToColleagueMovesTheTask() {
        server.addStaff(CourierServer.Staff(10004, "Prasert Courier", "courier456", 1, "TH01010101"))
        // What the Task tab (TaskFragment, not in the build yet) keeps: today's tasks from ticket/simplified_list,
        // which the transfer takes the task off.
        val config = ExpressApplication.instance().mConfig as AppConfigImp
        config.mAppData = Retrofit.Builder().client(OKHttpWrapper.getClientInstance())
            .addConverterFactory(GsonConverterFactory.create()).baseUrl(fetchCallUrl()).build()
            .create(TaskService::class.java).getTaskList(2).execute().body()!!.data
        assertTrue(config.mAppData!!.delivery.any { it.pno == "TH0001A1" })
        val activity = openDelivery("TH0001A1")
        activity.findViewById<TextView>(R.id.tv_transfer).performClick()
        AppTestSupport.waitFor { activity.findViewById<TagFlowLayout?>(R.id.fl_colleague)?.childCount ?: 0 > 0 }
        val colleagues = activity.findViewById<TagFlowLayout>(R.id.fl_colleague)
        assertEquals("10004", colleagues.getChildAt(0).findViewById<TextView>(R.id.colleague_id).text.toString())
        colleagues.getChildAt(0).performClick()
        activity.findViewById<TextView>(R.id.transfer_confrim).performClick()
        AppTestSupport.waitFor { activity.isFinishing }
        assertTrue("server saw ${server.paths()}; toast ${ShadowToast.getTextOfLatestToast()}", activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(10004L, endpoints().parcels["TH0001A1"]!!.owner)
        assertTrue(config.mAppData!!.delivery.none { it.pno == "TH0001A1" })
    }

    @Test
    fun exchangeDeliveryOpensTheExchangePickup() {
        val activity = openDelivery("TH0001B1", 2, BackDeliveryFragment::class.java)
        val back = activity.findViewById<TextView>(R.id.tvBack)
        assertEquals(View.VISIBLE, back.visibility)
        back.performClick()
        AppTestSupport.waitFor { activity.supportFragmentManager.fragments.any { it is BackPickupFragment && it.view != null } }
        assertTrue(server.paths().contains("GET /api/courier/v1/ticket/get_exchange_info/TH0001B1"))
        val view = activity.supportFragmentManager.fragments.first { it is BackPickupFragment }.requireView()
        assertEquals("${activity.getString(R.string.oldPno)} TH0001B1", view.findViewById<TextView>(R.id.olderPno).text.toString())
        // Weighed on the weighing screen's keypads, then submitted: the exchange parcel keeps that weight and size.
        view.findViewById<View>(R.id.tab_weight).performClick()
        com.velmebex.express.pickup.PickupScreens.weigh("0.8", 30, 20, 10)
        view.findViewById<TextView>(R.id.submit).performClick()
        (ShadowDialog.getLatestDialog() as ConfirmDialog).hintView.findViewById<TextView>(R.id.btn_left).performClick()
        val parcel = endpoints().parcels["TH0001B1"]!!
        AppTestSupport.waitFor { parcel.exchange != null }
        assertEquals("server saw ${server.paths()}; toast ${ShadowToast.getTextOfLatestToast()}", "EXTH0001B1", parcel.exchange!!["pno"])
        assertEquals(listOf(800, 30, 20, 10), listOf("weight", "length", "width", "height").map { parcel.exchange!![it] })
    }

    @Test
    fun scbQrCodPaymentIsPaidOnlyAfterTheCustomerPays() {
        val activity = openDelivery("TH0001D1", cod = 15000)
        activity.findViewById<TextView>(R.id.tv_delivery_confrim).performClick()
        AppTestSupport.waitFor { activity.supportFragmentManager.fragments.any { it is SignerFragment } }
        val signer = activity.supportFragmentManager.fragments.first { it is SignerFragment }.requireView()
        assertEquals(View.VISIBLE, signer.findViewById<View>(R.id.qrReceipts).visibility)
        signer.findViewById<RadioButton>(R.id.qrReceipts).performClick()
        val result = "GET /api/courier/v1/payment/scb/get_result/TH0001D1"
        AppTestSupport.waitFor { server.paths().contains(result) }
        val pay = activity.supportFragmentManager.fragments.first { it is CodePayFragment }.requireView()
        assertTrue(pay.findViewById<TextView>(R.id._pno).text.contains("TH0001D1"))
        // Unpaid: the QR code stays up, and the screen asks again 4 s later.
        assertEquals(View.VISIBLE, pay.findViewById<View>(R.id.groupQrImage).visibility)
        assertEquals(View.GONE, pay.findViewById<View>(R.id._pay_success_layout).visibility)
        val asked = server.paths().count { it == result }
        // The retry is posted only once the answer is in: the clock goes on a second at a time until it has run.
        AppTestSupport.waitFor { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); server.paths().count { it == result } > asked }
        assertEquals(View.GONE, pay.findViewById<View>(R.id._pay_success_layout).visibility)
        // The customer pays at the bank; the next ask finds it paid.
        assertTrue(endpoints().markPaid("TH0001D1"))
        AppTestSupport.waitFor {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            pay.findViewById<View>(R.id._pay_success_layout).visibility == View.VISIBLE
        }
        assertEquals(View.VISIBLE, pay.findViewById<View>(R.id._pay_success_layout).visibility)
        assertEquals(View.GONE, pay.findViewById<View>(R.id.groupQrImage).visibility)
        // The paid screen goes back by itself to the signer, which shows the QR payment as made.
        AppTestSupport.waitFor { activity.supportFragmentManager.fragments.none { it is CodePayFragment } }
        AppTestSupport.waitFor { signer.findViewById<View>(R.id.payState).visibility == View.VISIBLE }
        assertTrue(signer.findViewById<RadioButton>(R.id.qrReceipts).isChecked)
        assertFalse(signer.findViewById<RadioButton>(R.id.cashReceipts).isEnabled)
        DeliverySupport.sign(activity)
        activity.findViewById<TextView>(R.id.signConfirm).performClick()
        val parcel = endpoints().parcels["TH0001D1"]!!
        AppTestSupport.waitFor { parcel.state == 1 }
        assertEquals("server saw ${server.paths()}; toast ${ShadowToast.getTextOfLatestToast()}", 1, parcel.state)
        assertEquals(2, parcel.signature!!.get("payment_category").asInt)
        // The signer asks for the delivery reward, then goes back to the delivered task; with no reward held, no award shows.
        AppTestSupport.waitFor { activity.supportFragmentManager.fragments.none { it is SignerFragment } }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.delivery_flag).visibility)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertFalse(ShadowDialog.getShownDialogs().any { it is AwardDialog })
    }

    @Test
    fun airPayCodPaymentIsPaidOnlyAfterTheCustomerPays() {
        val activity = openDelivery("TH0001D1", cod = 15000, airPay = true)
        activity.findViewById<TextView>(R.id.tv_delivery_confrim).performClick()
        AppTestSupport.waitFor { activity.supportFragmentManager.fragments.any { it is SignerFragment } }
        val signer = activity.supportFragmentManager.fragments.first { it is SignerFragment }.requireView()
        // The task says the server offers AirPay for this COD parcel.
        assertEquals(View.VISIBLE, signer.findViewById<View>(R.id.airPayReceipts).visibility)
        signer.findViewById<RadioButton>(R.id.airPayReceipts).performClick()
        AppTestSupport.waitFor { activity.supportFragmentManager.fragments.any { it is AirPayFragment && it.view != null } }
        assertTrue(server.paths().contains("GET /api/courier/v1/payment/airpay/TH0001D1/get_dynamic_qr"))
        val pay = activity.supportFragmentManager.fragments.first { it is AirPayFragment }.requireView()
        assertTrue(pay.findViewById<TextView>(R.id._pno).text.contains("TH0001D1"))
        val order = pay.findViewById<TextView>(R.id._builder_id).text.toString().substringAfter("Biller ID: ")
        assertTrue(order, order.startsWith("AP"))
        // Unpaid: the screen asks every 4 s until its tries run out, then offers a refresh by hand.
        val refreshGroup = pay.findViewById<View>(R.id.refreshGroup)
        AppTestSupport.waitFor { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); refreshGroup.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, refreshGroup.visibility)
        assertEquals(View.GONE, pay.findViewById<View>(R.id.paySuccess).visibility)
        assertEquals(View.VISIBLE, pay.findViewById<View>(R.id.groupQrImage).visibility)
        // The customer pays in AirPay; the refresh asks AirPay's order status and finds it paid.
        assertTrue(endpoints().markPaid("TH0001D1"))
        pay.findViewById<TextView>(R.id.refresh).performClick()
        val status = "GET /api/courier/v1/payment/airpay/$order/get_order_status"
        AppTestSupport.waitFor { server.paths().contains(status) && pay.findViewById<View>(R.id.paySuccess).visibility == View.VISIBLE }
        assertTrue(server.paths().contains(status))
        assertEquals(View.VISIBLE, pay.findViewById<View>(R.id.paySuccess).visibility)
        assertEquals(View.GONE, pay.findViewById<View>(R.id.groupQrImage).visibility)
        // The paid screen counts down and goes back by itself to the signer, which shows AirPay as paid.
        AppTestSupport.waitFor { activity.supportFragmentManager.fragments.none { it is AirPayFragment } }
        AppTestSupport.waitFor { signer.findViewById<View>(R.id.payState).visibility == View.VISIBLE }
        assertTrue(signer.findViewById<RadioButton>(R.id.airPayReceipts).isChecked)
        assertFalse(signer.findViewById<RadioButton>(R.id.airPayReceipts).isEnabled)
        assertFalse(signer.findViewById<RadioButton>(R.id.cashReceipts).isEnabled)
        DeliverySupport.sign(activity)
        activity.findViewById<TextView>(R.id.signConfirm).performClick()
        val parcel = endpoints().parcels["TH0001D1"]!!
        AppTestSupport.waitFor { parcel.state == 1 }
        assertEquals("server saw ${server.paths()}; toast ${ShadowToast.getTextOfLatestToast()}", 1, parcel.state)
        assertEquals(4, parcel.signature!!.get("payment_category").asInt)
        assertEquals("airpay", parcel.payMethod)
        // The signer asks for the delivery reward, then goes back: no call is left to fail once the server stops.
        AppTestSupport.waitFor { activity.supportFragmentManager.fragments.none { it is SignerFragment } }
    }

    @Test
    fun scbPaymentEvidenceNeedsABankAndIsStored() {
        val activity = openDelivery("TH0001D1", cod = 15000)
        activity.findViewById<TextView>(R.id.tv_delivery_confrim).performClick()
        AppTestSupport.waitFor { activity.supportFragmentManager.fragments.any { it is SignerFragment } }
        activity.findViewById<RadioButton>(R.id.qrReceipts).performClick()
        AppTestSupport.waitFor { activity.supportFragmentManager.fragments.any { it is CodePayFragment && it.view != null } }
        val pay = activity.supportFragmentManager.fragments.first { it is CodePayFragment }.requireView()
        // Unpaid: once its own asks have run out, a refresh by hand that still finds nothing offers the evidence upload.
        AppTestSupport.waitFor { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); pay.findViewById<View>(R.id.refreshGroup).visibility == View.VISIBLE }
        assertEquals(activity.getString(R.string.notGetPayIngo), pay.findViewById<TextView>(R.id.payReturnHint).text.toString())
        pay.findViewById<View>(R.id.refresh).performClick()
        AppTestSupport.waitFor { pay.findViewById<View>(R.id.uploadImage).visibility == View.VISIBLE }
        pay.findViewById<View>(R.id.uploadImage).performClick()
        AppTestSupport.waitFor { activity.supportFragmentManager.fragments.any { it is UploadPayEvidenceFragment && it.view != null } }
        val form = activity.supportFragmentManager.fragments.first { it is UploadPayEvidenceFragment }.requireView()
        form.findViewById<View>(R.id.photoImage).performClick()
        AppTestSupport.takePhoto(activity)
        form.findViewById<EditText>(R.id.slip_id_input).setText("SLIP20261215")
        // No sending bank chosen: the form says so and sends nothing.
        form.findViewById<View>(R.id.clickUploadEvidence).performClick()
        assertEquals(activity.getString(R.string.chose_bank), ShadowToast.getTextOfLatestToast())
        form.findViewById<View>(R.id.bankSelect).performClick()
        val banks = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<ListView>(R.id.list_reimburse_category)
        banks.performItemClick(banks.adapter.getView(0, null, banks), 0, 0)
        form.findViewById<View>(R.id.clickUploadEvidence).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val parcel = endpoints().parcels["TH0001D1"]!!
        AppTestSupport.waitFor { parcel.evidence.isNotEmpty() }
        val sent = parcel.evidence.single()
        assertEquals("server saw ${server.paths()}", "SLIP20261215", sent.get("slip_id").asString)
        assertEquals("014", sent.get("sending_bank").asString)
        assertTrue(endpoints().uploads.containsKey(sent.get("image_key").asString))
        // The form goes back to the QR screen, which shows the payment as made.
        AppTestSupport.waitFor { pay.findViewById<View>(R.id._pay_success_layout).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, pay.findViewById<View>(R.id._pay_success_layout).visibility)
        assertEquals(View.GONE, pay.findViewById<View>(R.id.groupQrImage).visibility)
        // Back on the signer, the parcel is delivered as paid by transfer: the stored evidence stands for the payment.
        AppTestSupport.waitFor { activity.supportFragmentManager.fragments.none { it is CodePayFragment } }
        DeliverySupport.sign(activity)
        activity.findViewById<TextView>(R.id.signConfirm).performClick()
        AppTestSupport.waitFor { parcel.state == 1 }
        assertEquals("server saw ${server.paths()}; toast ${ShadowToast.getTextOfLatestToast()}", 1, parcel.state)
        assertEquals(2, parcel.signature!!.get("payment_category").asInt)
        assertEquals("scb", parcel.payMethod)
        // The signer asks for the delivery reward, then goes back: no call is left to fail once the server stops.
        AppTestSupport.waitFor { activity.supportFragmentManager.fragments.none { it is SignerFragment } }
    }

    @Test
    fun flashPayCreditIsTakenOnlyOnceTheCustomerHasPaid() {
        // The COD parcel's task on the courier's list (credit is offered for a task whose COD is unpaid and within the limit).
        AppTestSupport.part<MainEndpoints>(server).addDelivery(10001, 5, "TH0001D1", "Malee Srisuk", "0812345678", 0)
        val activity = openDelivery("TH0001D1", cod = 15000, id = 5)
        activity.findViewById<TextView>(R.id.tv_delivery_confrim).performClick()
        AppTestSupport.waitFor { activity.supportFragmentManager.fragments.any { it is SignerFragment } }
        val signer = activity.supportFragmentManager.fragments.first { it is SignerFragment }.requireView()
        // The credit option is offered once the stand-in says credit is available for the task.
        AppTestSupport.waitFor { server.paths().any { it.contains("/payment/fcp/credit_available/") } }
        ShadowLooper.idleMainLooper()
        assertEquals(View.VISIBLE, signer.findViewById<View>(R.id.flashQrReceipts).visibility)
        signer.findViewById<RadioButton>(R.id.flashQrReceipts).performClick()
        AppTestSupport.waitFor { activity.supportFragmentManager.fragments.any { it is FlashPayFragment } }
        val flash = activity.supportFragmentManager.fragments.first { it is FlashPayFragment } as FlashPayFragment
        // The customer's payment code is scanned before the customer has paid: the screen says so and stays.
        KeeperScreens.scan(flash, "FCP0812345678")
        AppTestSupport.waitFor { ShadowToast.showedToast("waiting for the customer") }
        assertTrue(ShadowToast.showedToast("waiting for the customer"))
        assertTrue(activity.supportFragmentManager.fragments.any { it is FlashPayFragment })
        assertTrue(endpoints().markPaid("TH0001D1"))
        KeeperScreens.scan(flash, "FCP0812345678")
        AppTestSupport.waitFor { activity.supportFragmentManager.fragments.none { it is FlashPayFragment } }
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.pay_success)))
        AppTestSupport.waitFor { signer.findViewById<View>(R.id.payState).visibility == View.VISIBLE }
        assertTrue(signer.findViewById<RadioButton>(R.id.flashQrReceipts).isChecked)
        assertFalse(signer.findViewById<RadioButton>(R.id.qrReceipts).isEnabled)
    }

    @Test
    fun markingAProblemIsStoredAndShown() {
        val activity = openDelivery("TH0001A1")
        val (markIntent, shell) = openMarks(activity)
        val wanted = chooseMark(shell)
        AppTestSupport.waitFor { shell.isFinishing }
        assertTrue("server saw ${server.paths()}; toast ${ShadowToast.getTextOfLatestToast()}", shell.isFinishing)
        assertEquals(9, endpoints().parcels["TH0001A1"]!!.marks.single().get("marker_category").asInt)
        shadowOf(activity).receiveResult(markIntent, Activity.RESULT_OK, shadowOf(shell).resultIntent)
        assertTrue(activity.findViewById<TextView>(R.id.tv_abnormal_name).text.startsWith(wanted))
        // A later read of the parcel (what the "biaoji" scan screen asks) carries the mark.
        val info = Retrofit.Builder().client(OKHttpWrapper.getClientInstance())
            .addConverterFactory(GsonConverterFactory.create()).baseUrl(fetchCallUrl()).build()
            .create(ParcelService::class.java).getDeliveryId("TH0001A1", false).execute().body()!!.data
        assertEquals(9, info.marker_category)
    }

    @Test
    fun changedDeliveryTimeIsStoredAndShown() {
        // The courier has called the customer (what the app reports after a call): only then may the time change.
        endpoints().phoneContacts.add(Gson().fromJson("""{"pno":"TH0001A1","phone":"0812345678","call_duration":30,
            "start_time":${System.currentTimeMillis() / 1000},"staff_info_id":10001}""", JsonObject::class.java))
        val activity = openDelivery("TH0001A1")
        val (markIntent, shell) = openMarks(activity)
        val wanted = "Customer changed the delivery time"
        tapMark(shell, R.id.flowMark, wanted)
        AppTestSupport.waitFor { shell.supportFragmentManager.fragments.any { it is ChangeTimeFragment && it.view != null } }
        val form = shell.supportFragmentManager.fragments.firstOrNull { it is ChangeTimeFragment }?.view
        assertNotNull("server saw ${server.paths()}", form)
        // The time picker opens by itself; its first slot is taken.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppTestSupport.waitFor { form!!.findViewById<View>(R.id.submitTag).isEnabled }
        form!!.findViewById<View>(R.id.submitTag).performClick()
        AppTestSupport.waitFor { shell.isFinishing }
        val mark = endpoints().parcels["TH0001A1"]!!.marks.single()
        assertEquals("server saw ${server.paths()}", 70, mark.get("marker_category").asInt)
        shadowOf(activity).receiveResult(markIntent, Activity.RESULT_OK, shadowOf(shell).resultIntent)
        assertEquals("$wanted ${DateTimeUtils.getStandardDate(mark.get("desired_at").asLong)}",
            activity.findViewById<TextView>(R.id.tv_abnormal_name).text.toString())
    }

    @Test
    fun refusalIsStoredWithItsReasonAndShown() {
        val activity = openDelivery("TH0001A1")
        val (markIntent, shell) = openMarks(activity)
        val wanted = "Customer refused the parcel"
        tapMark(shell, R.id.difficultMark, wanted)
        // How the customer refused (the first kind), then the reason, from the config's rejection categories.
        val kind = activity.getString(R.string.wait_for_delivery)
        descendants(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView).first { it is TextView && it.text.toString() == kind }.performClick()
        AppTestSupport.waitFor { ShadowAlertDialog.getLatestAlertDialog().findViewById<ListView>(R.id.rejectReasonList)?.adapter?.count ?: 0 > 0 }
        val reasons = ShadowAlertDialog.getLatestAlertDialog().findViewById<ListView>(R.id.rejectReasonList)
        reasons.performItemClick(reasons.adapter.getView(0, null, reasons), 0, 0)
        shell.supportFragmentManager.fragments.first { it is RejectFragment }.requireView().findViewById<View>(R.id.submitTag).performClick()
        AppTestSupport.waitFor { shell.isFinishing }
        val mark = endpoints().parcels["TH0001A1"]!!.marks.single()
        assertEquals("server saw ${server.paths()}", 2, mark.get("marker_category").asInt)
        assertEquals(1, mark.get("rejection_category").asInt)
        shadowOf(activity).receiveResult(markIntent, Activity.RESULT_OK, shadowOf(shell).resultIntent)
        assertEquals("$wanted Wrong item", activity.findViewById<TextView>(R.id.tv_abnormal_name).text.toString())
    }

    @Test
    fun codMarkIsStoredWithItsPhotoAndShown() {
        // The courier has called the customer: only then may this mark be chosen.
        endpoints().phoneContacts.add(Gson().fromJson("""{"pno":"TH0001A1","phone":"0812345678","call_duration":30,
            "start_time":${System.currentTimeMillis() / 1000},"staff_info_id":10001}""", JsonObject::class.java))
        val activity = openDelivery("TH0001A1")
        val (markIntent, shell) = openMarks(activity)
        val wanted = "Customer cannot pay the COD"
        tapMark(shell, R.id.difficultMark, wanted)
        AppTestSupport.waitFor { shell.supportFragmentManager.fragments.any { it is PhotoEvidenceFragment && it.view != null } }
        val form = shell.supportFragmentManager.fragments.first { it is PhotoEvidenceFragment }.requireView()
        form.findViewById<RecyclerView>(R.id.photoRecyclerView).run { measure(0, 0); layout(0, 0, 1000, 400); getChildAt(0).performClick() }
        AppTestSupport.takePhoto(shell)
        form.findViewById<EditText>(R.id.inputRemark).setText("No cash at home")
        AppTestSupport.waitFor { form.findViewById<View>(R.id.submitConfirm).isEnabled }
        form.findViewById<View>(R.id.submitConfirm).performClick()
        AppTestSupport.waitFor { shell.isFinishing }
        val mark = endpoints().parcels["TH0001A1"]!!.marks.single()
        assertEquals("server saw ${server.paths()}", 76, mark.get("marker_category").asInt)
        assertEquals("No cash at home", mark.get("remark").asString)
        assertTrue(endpoints().uploads.containsKey(mark.getAsJsonArray("attachment_form")[0].asJsonObject.get("object_key").asString))
        shadowOf(activity).receiveResult(markIntent, Activity.RESULT_OK, shadowOf(shell).resultIntent)
        assertTrue(activity.findViewById<TextView>(R.id.tv_abnormal_name).text.startsWith(wanted))
    }

    /**
     * The empty-number mark is checked against the calls to the customer. With none the app asks for one and
     * dials it; after a call not answered it warns in red that a false mark is punished, "Cancel" drops the mark and
     * "confirm" keeps it; after an answered call (from the task's call button) the mark fails and "confirm" drops it.
     */
    @Test
    fun emptyNumberMarkIsCheckedAgainstTheCalls() {
        Robolectric.setupContentProvider(CallLogTest.PhoneCallLog::class.java, CallLog.AUTHORITY)
        CallLogTest.PhoneCallLog.rows.clear()
        // a parcel no other test calls about (the app's call table outlives a test)
        val activity = openDelivery("TH0001C1")
        val shell = openMarks(activity).second
        val wanted = "Customer's number is empty"
        val confirm = shell.findViewById<View>(R.id.markConfirm)
        DeliverySupport.markAfterUnansweredCall(shell, R.id.difficultMark, wanted).findViewById<View>(R.id.continueOperate).performClick()
        assertEquals(View.GONE, confirm.visibility)
        DeliverySupport.markCheck(shell, R.id.difficultMark, wanted).findViewById<View>(R.id.dialPhone).performClick()
        assertEquals(View.VISIBLE, confirm.visibility)

        activity.findViewById<View>(R.id.ll_call).performClick()
        (ShadowDialog.getLatestDialog() as HintDialog).hintView.findViewById<TextView>(R.id.btn_left).performClick()
        DeliverySupport.phoneCall(activity, "0812345678", 12)
        // a tap on the chosen mark drops it, the next one checks it again
        tapMark(shell, R.id.difficultMark, wanted)
        DeliverySupport.markCheck(shell, R.id.difficultMark, wanted).run {
            assertEquals(View.VISIBLE, findViewById<View>(R.id._tag_failed).visibility)
            assertEquals(View.GONE, findViewById<View>(R.id.continueOperate).visibility)
            findViewById<View>(R.id.dialPhone).performClick()
        }
        assertEquals(View.GONE, confirm.visibility)
    }

    private fun descendants(v: View): Sequence<View> = sequenceOf(v) +
        ((v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { descendants(g.getChildAt(it)) } } ?: emptySequence())

    @Test
    fun markTileMarksAScannedParcel() {
        val (activity, screen) = openMarkTile()
        // No parcel scanned yet: no mark can be chosen.
        activity.findViewById<View>(R.id.tab_action).performClick()
        assertEquals(activity.getString(R.string.hintPnoText), ShadowToast.getTextOfLatestToast())
        KeeperScreens.scan(screen, "TH0001A1")
        val parcelTab = activity.findViewById<TabView>(R.id.tab_orderId)
        AppTestSupport.waitFor { parcelTab.tvMiddle.text.toString() == "TH0001A1" }
        assertTrue(server.paths().any { it.contains("/ticket/parcels/TH0001A1/get_ticket_delivery_info") })
        activity.findViewById<View>(R.id.tab_action).performClick()
        val tagIntent = shadowOf(activity).nextStartedActivityForResult.intent
        val tags = Robolectric.buildActivity(ShellActivity::class.java, tagIntent).setup().get()
        val wanted = chooseMark(tags)
        // Choosing only: the tag screen sends nothing and hands the mark back.
        assertTrue(tags.isFinishing)
        assertTrue(endpoints().parcels["TH0001A1"]!!.marks.isEmpty())
        shadowOf(activity).receiveResult(tagIntent, Activity.RESULT_OK, shadowOf(tags).resultIntent)
        assertEquals(wanted, activity.findViewById<TabView>(R.id.tab_action).tvMiddle.text.toString())
        activity.findViewById<View>(R.id.tv_confrim).performClick()
        val parcel = endpoints().parcels["TH0001A1"]!!
        AppTestSupport.waitFor { parcel.marks.isNotEmpty() }
        assertEquals("server saw ${server.paths()}; toast ${ShadowToast.getTextOfLatestToast()}", 9, parcel.marks.single().get("marker_category").asInt)
        // Ready for the next parcel.
        AppTestSupport.waitFor { parcelTab.tvMiddle.text.isEmpty() }
        assertEquals("", parcelTab.tvMiddle.text.toString())
    }

    @Test
    fun markOfADeliveredParcelIsRefusedAndKeptOnScreen() {
        val (activity, screen) = openMarkTile()
        KeeperScreens.scan(screen, "TH0001A2")
        val parcelTab = activity.findViewById<TabView>(R.id.tab_orderId)
        AppTestSupport.waitFor { parcelTab.tvMiddle.text.toString() == "TH0001A2" }
        activity.findViewById<View>(R.id.tab_action).performClick()
        val tagIntent = shadowOf(activity).nextStartedActivityForResult.intent
        val tags = Robolectric.buildActivity(ShellActivity::class.java, tagIntent).setup().get()
        chooseMark(tags)
        shadowOf(activity).receiveResult(tagIntent, Activity.RESULT_OK, shadowOf(tags).resultIntent)
        activity.findViewById<View>(R.id.tv_confrim).performClick()
        val refused = "The parcel has already been delivered"
        AppTestSupport.waitFor { ShadowToast.showedToast(refused) }
        assertTrue("server saw ${server.paths()}", ShadowToast.showedToast(refused))
        assertTrue(endpoints().parcels["TH0001A2"]!!.marks.isEmpty())
        // The parcel and its mark stay for another try.
        assertEquals("TH0001A2", parcelTab.tvMiddle.text.toString())
    }

    @Test
    fun returnReceiptIsPickedUpBeforeTheDelivery() {
        val activity = openDelivery("TH0001C1", 3, TransportResponseDeliveryFragment::class.java)
        val back = activity.findViewById<TextView>(R.id.tvBack)
        assertEquals(View.VISIBLE, back.visibility)
        // Delivery waits for the return receipt's pickup.
        assertFalse(activity.findViewById<TextView>(R.id.tv_delivery_confrim).isEnabled)
        back.performClick()
        AppTestSupport.waitFor { activity.supportFragmentManager.fragments.any { it is TransportResponsePickupFragment } }
        assertTrue(server.paths().contains("GET /api/courier/v1/ticket/return_receipt_info/TH0001C1"))
        val form = activity.supportFragmentManager.fragments.first { it is TransportResponsePickupFragment } as TransportResponsePickupFragment
        val view = form.requireView()
        assertTrue(view.findViewById<TextView>(com.velmebex.ids.R.id.transportResponseNumber).text.endsWith("RRTH0001C1"))
        val submit = view.findViewById<TextView>(com.velmebex.ids.R.id.submit)
        // Not weighed yet: the form says so and sends nothing.
        submit.performClick()
        assertEquals(activity.getString(R.string.kaWeightHint), ShadowToast.getTextOfLatestToast())
        // Weighed on the weighing screen's keypads.
        view.findViewById<View>(R.id.tab_weight).performClick()
        com.velmebex.express.pickup.PickupScreens.weigh("0.8", 30, 20, 10)
        submit.performClick()
        (ShadowDialog.getLatestDialog() as ConfirmDialog).hintView.findViewById<TextView>(R.id.btn_left).performClick()
        val parcel = endpoints().parcels["TH0001C1"]!!
        AppTestSupport.waitFor { parcel.receiptPno != null }
        assertEquals("server saw ${server.paths()}; toast ${ShadowToast.getTextOfLatestToast()}", "RRTH0001C1", parcel.receiptPno)
        // Back on the delivery, it can now be confirmed.
        activity.onBackPressed()
        AppTestSupport.waitFor { activity.findViewById<TextView>(R.id.tv_delivery_confrim).isEnabled }
        assertTrue(activity.findViewById<TextView>(R.id.tv_delivery_confrim).isEnabled)
    }

    @Test
    fun markTileClearsTheMarkWhenAnotherParcelIsScanned() {
        val (activity, screen) = openMarkTile()
        KeeperScreens.scan(screen, "TH0001A2")
        val parcelTab = activity.findViewById<TabView>(R.id.tab_orderId)
        AppTestSupport.waitFor { parcelTab.tvMiddle.text.toString() == "TH0001A2" }
        activity.findViewById<View>(R.id.tab_action).performClick()
        val tagIntent = shadowOf(activity).nextStartedActivityForResult.intent
        val tags = Robolectric.buildActivity(ShellActivity::class.java, tagIntent).setup().get()
        val wanted = chooseMark(tags)
        shadowOf(activity).receiveResult(tagIntent, Activity.RESULT_OK, shadowOf(tags).resultIntent)
        assertEquals(wanted, activity.findViewById<TabView>(R.id.tab_action).tvMiddle.text.toString())
        // Another parcel is scanned before the mark is sent: the mark chosen for the first one is not kept for it.
        KeeperScreens.scan(screen, "TH0001A1")
        AppTestSupport.waitFor { parcelTab.tvMiddle.text.toString() == "TH0001A1" }
        assertEquals("TH0001A1", parcelTab.tvMiddle.text.toString())
        assertEquals("", activity.findViewById<TabView>(R.id.tab_action).tvMiddle.text.toString())
        assertFalse(activity.findViewById<View>(R.id.tv_confrim).isEnabled)
    }
}
