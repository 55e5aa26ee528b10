/*
 * Runs the reimbursement screens inside CourierShellActivity, which open() launches with a
 * fragment class name, against the server that StandInRule provides. Claims are seeded and read
 * back through BackyardEndpoints, so each test can prepare the server and then check what the
 * screens sent. fillClaim logs in, waits for the category config and grants camera and storage. It
 * then picks a category, an amount and an invoice count and adds one uploaded photo; the filing
 * test and the photo-removal test both start from it. Views are looked up again inside waitFor
 * lambdas because they may not exist until the fragment has loaded.
 */
package com.velmebex.express.reimbursement

import com.velmebex.express.StandInRule
import android.Manifest
import android.content.Intent
import android.widget.EditText
import android.widget.ListView
import com.velmebex.express.pickup.PickupScreens
import com.velmebex.express.upload.NumericAddressShadow
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.application.KitApplication
import com.velmebex.core.app.ExpressApplication
import com.velmebex.express.AppTestSupport
import com.velmebex.express.courier.R
import com.velmebex.express.main.CourierShellActivity
import com.velmebex.express.main.me.MeFragment
import com.velmebex.stub.BackyardEndpoints
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowDialog
import android.content.DialogInterface
import android.view.View
import com.velmebex.express.bigbar.ImageDisplayActivity

/** Reimbursement claims, opened from the Me tab (MeFragment.REIMBURSEMENT). */
@RunWith(RobolectricTestRunner::class)
@Config(application = KitApplication::class, shadows = [NumericAddressShadow::class])
class ReimbursementTest {
    @get:Rule val standIn = StandInRule {}
    /**
     * A getter, so each use reads the rule's server for the running test.
     */
    private val server get() = standIn.server

    private fun open(fragmentClassName: String?): CourierShellActivity {
        // The shell picks its fragment from the "fragment_class_name" extra, filled here with
        // MeFragment.REIMBURSEMENT or a fragment's canonical name.
        val intent = Intent(RuntimeEnvironment.getApplication(), CourierShellActivity::class.java)
            .putExtra("fragment_class_name", fragmentClassName)
        // setup() takes the activity through create, start, resume and visible, so its views are
        // attached before the test looks them up.
        return Robolectric.buildActivity(CourierShellActivity::class.java, intent).setup().get()
    }

    @Test
    fun claimsListShowsTheServersClaims() {
        val backyard = BackyardEndpoints.of(server)
        AppTestSupport.login(server)
        // The two claims carry different staff numbers, and the list must show only one, so the
        // other staff's claim is left out.
        backyard.fileClaim(10001, 2, 4500, "car park")
        backyard.fileClaim(10002, 1, 900, "another staff's claim")
        val activity = open(MeFragment.REIMBURSEMENT)
        val list = { activity.findViewById<RecyclerView>(R.id.rv_fee_reimbursement) }
        // The list lambda tolerates a missing view or adapter and counts 0 until the fragment has
        // loaded.
        AppTestSupport.waitFor { (list()?.adapter?.itemCount ?: 0) > 0 }
        assertEquals(1, list().adapter!!.itemCount)
        // The claims shown came from this GET call.
        assertTrue(server.paths().contains("GET /api/courier/v1/reimburse"))
    }

    @Test
    fun submittingWithoutCategoryIsRefusedOnTheForm() {
        AppTestSupport.login(server)
        val activity = open(FillReimbursementFragment::class.java.canonicalName)
        // A click before the submit listener is set would do nothing, so the test waits until the
        // form is wired.
        AppTestSupport.waitFor { activity.findViewById<TextView>(R.id.submit_reimbrusement)?.hasOnClickListeners() == true }
        activity.findViewById<TextView>(R.id.submit_reimbrusement).performClick()
        assertEquals(activity.getString(R.string.hint_choose_reimburse_category), ShadowToast.getTextOfLatestToast())
        // No category was chosen, so the form stops the claim before any request and the server's
        // claims stay empty.
        assertTrue("nothing was sent", BackyardEndpoints.of(server).claims.isEmpty())
    }

    /** A claim of 12.50 with its category, invoice count and a receipt photo from the camera is filed in satang. */
    @Test
    fun claimWithADecimalAmountIsFiled() {
        val activity = fillClaim()
        // Item 1 of the popup shows "Parking" and is filed as category 2, as checked below.
        assertEquals("Parking", activity.findViewById<TextView>(R.id.tv_classes).text.toString())
        val backyard = BackyardEndpoints.of(server)
        activity.findViewById<TextView>(R.id.submit_reimbrusement).performClick()
        AppTestSupport.waitFor { backyard.claims.isNotEmpty() }
        // The message carries the latest toast, so a refused submit shows why it failed.
        assertEquals("toast ${ShadowToast.getTextOfLatestToast()}", 1, backyard.claims.size)
        val claim = backyard.claims[0]
        // The "12.50" entered is filed as 1250, the amount times 100 in satang.
        assertEquals(1250L, claim.amount)
        assertEquals(2, claim.category)
        assertEquals(2, claim.invoiceCount)
        assertEquals(1, claim.imageKeys.size)
        // The image key names an object that was already uploaded to the backyard store.
        assertTrue(backyard.objects.containsKey(claim.imageKeys[0]))
    }

    /** A receipt photo taken and then deleted on its preview is not sent: the claim is refused for want of a photo. */
    @Test
    fun claimWithItsOnlyPhotoDeletedOnThePreviewIsRefused() {
        val activity = fillClaim()
        val backyard = BackyardEndpoints.of(server)
        // The photo's tile opens its preview, where it is deleted; leaving the preview hands back what is left.
        PickupScreens.clickRow(activity.findViewById(R.id.recyclerView), 0)
        // The preview was started for a result; the test builds it from that intent, because
        // Robolectric records the start without running it.
        val preview = shadowOf(activity).nextStartedActivityForResult
        val display = Robolectric.buildActivity(ImageDisplayActivity::class.java, preview.intent).setup().get()
        display.findViewById<View>(R.id.btn_del).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppTestSupport.waitFor { display.isFinishing }
        // The preview's result code and intent are handed back by hand, as the system would do
        // when the preview returns.
        shadowOf(activity).receiveResult(preview.intent, shadowOf(display).resultCode, shadowOf(display).resultIntent)
        activity.findViewById<TextView>(R.id.submit_reimbrusement).performClick()
        // With no photo left, the form refuses with photo_not_null before any request is made.
        assertEquals(activity.getString(R.string.photo_not_null), ShadowToast.getTextOfLatestToast())
        assertTrue("nothing was sent", backyard.claims.isEmpty())
    }

    /**
     * Logs in and fills the claim form: the second category, 12.50, 2 invoices and a receipt photo from the camera,
     * waited for until it is uploaded and shown beside the add tile.
     */
    private fun fillClaim(): CourierShellActivity {
        AppTestSupport.login(server)
        // The category popup needs the reimburse_category config, so the test waits for it before
        // the form opens.
        PickupScreens.waitForConfig("reimburse_category", 3)
        // The permissions are granted before the picker opens, so the camera starts without a
        // permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = open(FillReimbursementFragment::class.java.canonicalName)
        AppTestSupport.waitFor { activity.findViewById<TextView>(R.id.submit_reimbrusement)?.hasOnClickListeners() == true }
        activity.findViewById<TextView>(R.id.tv_classes).performClick()
        val categories = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<ListView>(R.id.list_reimburse_category)
        // Position 1 is the second category; the row view is built from the adapter so the click
        // has a view to pass.
        categories.performItemClick(categories.adapter.getView(1, null, categories), 1, 1)
        activity.findViewById<EditText>(R.id.edt_money).setText("12.50")
        activity.findViewById<EditText>(R.id.edit_invoice).setText("2")
        // The add tile opens the picker's camera, which takes the receipt's picture.
        PickupScreens.clickRow(activity.findViewById(R.id.recyclerView), 0)
        AppTestSupport.takePhoto(activity)
        // Two items mean the photo plus the add tile, and a non-empty objects map means the upload
        // has finished.
        AppTestSupport.waitFor { BackyardEndpoints.of(server).objects.isNotEmpty() && activity.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount == 2 }
        return activity
    }

    /** A claim's detail, opened from the list and rotated, comes back with the claim. */
    @Test
    fun claimDetailIsStillShownAfterRotation() {
        AppTestSupport.login(server)
        BackyardEndpoints.of(server).fileClaim(10001, 2, 4500, "car park")
        val activity = open(MeFragment.REIMBURSEMENT)
        AppTestSupport.waitFor { (activity.findViewById<RecyclerView>(R.id.rv_fee_reimbursement)?.adapter?.itemCount ?: 0) > 0 }
        PickupScreens.clickRow(activity.findViewById(R.id.rv_fee_reimbursement), 0)
        AppTestSupport.waitFor { activity.findViewById<View>(R.id.reimbursement_detail)?.visibility == View.VISIBLE
            && activity.findViewById<TextView>(R.id.tv_id).text.isNotEmpty() }
        val id = activity.findViewById<TextView>(R.id.tv_id).text.toString()
        // recreate() replaces the activity as a rotation would, so the detail must come back in a
        // new instance.
        activity.recreate()
        // The new instance is found through mTopActivity, by waiting until it is a
        // CourierShellActivity other than the old one.
        AppTestSupport.waitFor { ExpressApplication.instance().mTopActivity.let { it is CourierShellActivity && it !== activity } }
        val again = ExpressApplication.instance().mTopActivity!!
        AppTestSupport.waitFor { again.findViewById<View>(R.id.reimbursement_detail)?.visibility == View.VISIBLE
            && again.findViewById<TextView>(R.id.tv_id).text.isNotEmpty() }
        // The claim id is the same before and after, so the shown claim survived the recreation.
        assertEquals(id, again.findViewById<TextView>(R.id.tv_id).text.toString())
    }
}
