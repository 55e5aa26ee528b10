/*
 * Exercises the scan-to-deliver screen end to end against a CourierServer started for each test,
 * with a logged-in user and storage write permission granted. Each test scans a code, waits on
 * DeliveredFragment's deliveryInfo and isShowing, then drives the activity's signer tags, name
 * field, DeliverySupport.sign and confirm button. The parcel records from
 * DeliverySupport.endpoints are polled for state 1 and their stored signature JSON, which proves
 * the delivery reached the server. A cleared order id tab and a null deliveryInfo show the screen
 * was reset afterwards.
 */
package com.velmebex.express.bigbar.courier

import android.Manifest
import org.robolectric.shadows.ShadowAlertDialog
import android.view.View
import android.app.AlertDialog
import android.widget.EditText
import android.widget.TextView
import com.velmebex.express.AppTestSupport
import com.velmebex.express.AppTestSupport.waitFor
import com.velmebex.express.courier.R
import com.velmebex.express.bigbar.keeper.KeeperScreens
import com.velmebex.express.delivery.DeliveryActivity
import com.velmebex.express.delivery.DeliverySupport
import com.velmebex.express.upload.NumericAddressShadow
import com.velmebex.stub.CourierServer
import com.velmebex.stub.MainEndpoints
import com.velmebex.widget.flowlayout.TagFlowLayout
import com.velmebex.widget.tabview.TabView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import com.velmebex.widget.dialog.AwardDialog

/**
 * Scan to deliver (big-bar tile "tuotou" opens DeliveryActivity with DeliveredFragment): the scanned
 * parcel's delivery info (pre_delivery_confirm), then signer, signature and confirm as on a delivery task.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NumericAddressShadow::class])
class ScanDeliverTest {
    /**
     * Replaced in every setUp and stopped in stopServer.
     */
    private lateinit var server: CourierServer

    @Before
    fun setUp() {
        server = AppTestSupport.startServer()
        AppTestSupport.login(server)
        // Granted on the test application before any screen opens, so no permission request
        // interrupts the flows below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    @After
    fun stopServer() = server.stop()

    @Test
    fun scannedParcelIsSignedForAndDelivered() {
        // The fragment is hosted in DeliveryActivity, so the signer, signature and confirm views
        // are looked up on the activity.
        val screen = DeliverySupport.openTile<DeliveredFragment>(DeliveryActivity::class.java)
        val activity = screen.requireActivity()
        KeeperScreens.scan(screen, "TH0001A1")
        // Waiting on deliveryInfo rather than on a view makes the assertions below run only after
        // the reply has been applied.
        waitFor { screen.deliveryInfo != null }
        assertEquals("server saw ${server.paths()}", "Malee Srisuk", screen.deliveryInfo!!.dst_name)
        val orderId = activity.findViewById<TabView>(R.id.tab_orderId).tvMiddle
        assertEquals("TH0001A1", orderId.text.toString())
        val signers = activity.findViewById<TagFlowLayout>(R.id.choose_signer)
        waitFor { signers.childCount > 0 }
        signers.getChildAt(0).performClick()
        activity.findViewById<EditText>(R.id.editText).setText("Malee Srisuk")
        val confirm = activity.findViewById<TextView>(R.id.tv_confrim)
        // With a signer and a name but no signature, confirm stays disabled; signing is the step
        // that enables it.
        assertFalse(confirm.isEnabled)
        DeliverySupport.sign(activity)
        // Enabling can lag behind signing, so it is awaited first and then asserted, with the
        // server paths and the toast in the failure message.
        waitFor { confirm.isEnabled }
        assertTrue("server saw ${server.paths()}; toast ${ShadowToast.getTextOfLatestToast()}", confirm.isEnabled)
        confirm.performClick()
        val parcel = DeliverySupport.endpoints(server).parcels["TH0001A1"]!!
        // Both conditions are awaited, because the server marking state 1 and the screen clearing
        // the order id happen at different times.
        waitFor { parcel.state == 1 && orderId.text.isEmpty() }
        assertEquals("server saw ${server.paths()}; toast ${ShadowToast.getTextOfLatestToast()}", 1, parcel.state)
        // signature is the JSON object the server stored; its signer_content must hold the name
        // typed above.
        assertEquals("Malee Srisuk", parcel.signature!!.get("signer_content").asString)
        // The sign_image_key in the signature must name an upload the server received, which ties
        // the confirm call to the uploaded image.
        assertTrue(DeliverySupport.endpoints(server).uploads.containsKey(parcel.signature!!.get("sign_image_key").asString))
        // The screen is ready for the next parcel.
        assertEquals("", orderId.text.toString())
        assertNull(screen.deliveryInfo)
        // The parcel carries the courier's reward for delivering it, which is shown with its amount.
        waitFor { ShadowDialog.getLatestDialog() is AwardDialog }
        // The awardNumber text of the dialog must read exactly 5.00.
        assertEquals("5.00", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.awardNumber).text.toString())
    }

    /**
     * A scanned cash-on-delivery parcel: credit payment is offered as the server allows it, the signature taken shows
     * on the screen, and confirming asks the courier to collect the amount first; yes delivers it as paid in cash.
     */
    @Test
    fun codParcelAsksToCollectTheAmountBeforeItIsDelivered() {
        // The parcel's task on the courier's list: the server offers credit for a task's unpaid COD.
        AppTestSupport.part<MainEndpoints>(server).addDelivery(10001, 5, "TH0001D1", "Malee Srisuk", "0812345678", 0)
        // The task is added to the server before the screen opens, so it already exists when the
        // scan is made.
        val screen = DeliverySupport.openTile<DeliveredFragment>(DeliveryActivity::class.java)
        val activity = screen.requireActivity()
        KeeperScreens.scan(screen, "TH0001D1")
        // Both conditions are awaited, so the steps below start only after loading has stopped.
        waitFor { screen.deliveryInfo != null && !screen.isShowing }
        waitFor { activity.findViewById<View>(R.id.flashQrReceipts).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.flashQrReceipts).visibility)
        // By this point the screen must have requested credit_available from the server.
        assertTrue(server.paths().any { it.contains("payment/fcp/credit_available/") })
        val signers = activity.findViewById<TagFlowLayout>(R.id.choose_signer)
        waitFor { signers.childCount > 0 }
        signers.getChildAt(0).performClick()
        activity.findViewById<EditText>(R.id.editText).setText("Malee Srisuk")
        DeliverySupport.sign(activity)
        val confirm = activity.findViewById<TextView>(R.id.tv_confrim)
        waitFor { confirm.isEnabled }
        // The taken signature must now be visible in fl_sign_image.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.fl_sign_image).visibility)
        confirm.performClick()
        // On this parcel confirm opens an alert instead of delivering; the !! fails the test if no
        // alert was shown.
        val collect = ShadowAlertDialog.getLatestAlertDialog()!!
        // The alert's message must contain the amount 150; the full message is used as the failure
        // text.
        assertTrue(shadowOf(collect).message.toString(), shadowOf(collect).message.contains("150"))
        val parcel = DeliverySupport.endpoints(server).parcels["TH0001D1"]!!
        // Until the alert is answered, the parcel on the server stays at state 0.
        assertEquals(0, parcel.state)
        collect.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { parcel.state == 1 }
        assertEquals("server saw ${server.paths()}; toast ${ShadowToast.getTextOfLatestToast()}", 1, parcel.state)
        // Accepting the alert must store payment_category 1 with the delivery.
        assertEquals(1, parcel.signature!!.get("payment_category").asInt)
        // The screen is ready for the next parcel.
        waitFor { activity.findViewById<TabView>(R.id.tab_orderId).tvMiddle.text.isEmpty() }
    }

    @Test
    fun parcelDeliveredAlreadyIsRefusedAtTheScan() {
        val screen = DeliverySupport.openTile<DeliveredFragment>(DeliveryActivity::class.java)
        val before = ShadowToast.getTextOfLatestToast()
        KeeperScreens.scan(screen, "TH0001A2")
        // The refusal toast and the end of loading are awaited together.
        waitFor { ShadowToast.getTextOfLatestToast() != before && !screen.isShowing }
        assertEquals("The parcel has been delivered", ShadowToast.getTextOfLatestToast())
        // A refused scan must leave no delivery info and keep the confirm button disabled.
        assertNull(screen.deliveryInfo)
        assertFalse(screen.requireActivity().findViewById<TextView>(R.id.tv_confrim).isEnabled)
    }
}
