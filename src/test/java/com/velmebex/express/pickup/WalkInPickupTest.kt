package com.velmebex.express.pickup

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.velmebex.core.app.ExpressApplication
import com.velmebex.express.AppTestSupport
import com.velmebex.express.AppTestSupport.waitFor
import com.velmebex.express.StandInRule
import com.velmebex.express.authentication.AuthenticationConfirmFragment
import com.velmebex.express.bigbar.NoTaskFillFragment
import com.velmebex.express.bigbar.keeper.KeeperScreens
import com.velmebex.express.courier.R
import com.velmebex.express.main.ShadowWordUtil
import com.velmebex.express.pickup.type1.PickDetailFragment
import com.velmebex.express.pickup.type1.StandardInputNumberFragment
import com.velmebex.express.util.ParcelTextFormatter
import com.velmebex.widget.titlebar.TitleBar
import com.velmebex.stub.PickupEndpoints
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** A pickup without a task, from the courier's "tiandan" tile and the customer's phone number typed in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WalkInPickupTest {
    private lateinit var mainScreen: android.content.Intent
    @get:Rule
    val standIn = StandInRule { AppTestSupport.login(it).also { intent -> mainScreen = intent } }
    private val server get() = standIn.server

    /** Taps the left button of the next HintDialog shown after [shown]; returns that dialog. */
    private fun tapLeft(shown: Dialog?): Dialog {
        waitFor { ShadowDialog.getLatestDialog().let { it != shown && it?.findViewById<View>(R.id.btn_left) != null } }
        return ShadowDialog.getLatestDialog().also { it.findViewById<View>(R.id.btn_left).performClick() }
    }

    /** From the "tiandan" tile: the customer's number typed and confirmed, its open task passed over ("no task"). */
    private fun typeCustomersNumber(): PickupActivity {
        val input = KeeperScreens.open<StandardInputNumberFragment>(
            KeeperScreens.startedFor<StandardInputNumberFragment>(PickupScreens.pickupTile(mainScreen, 0)))
        val confirm = input.requireView().findViewById<View>(R.id.phoneConfirm)
        val bar = input.requireView().findViewById<TitleBar>(R.id.titleBar)
        assertEquals(0, (bar.parent as ViewGroup).indexOfChild(bar))
        assertEquals(input.getString(R.string.input_phone_title), bar.tvTitle.text.toString())
        assertEquals(input.getString(R.string.phoneInputHint), input.requireView().findViewById<EditText>(R.id.inputCellPhone).hint.toString())
        input.requireView().findViewById<EditText>(R.id.inputCellPhone).setText("081234567")
        assertTrue(!confirm.isEnabled)
        val digits = input.requireView().findViewById<TextView>(R.id.tvHintInput)
        assertEquals(input.getString(R.string.input_phone_min_digits), digits.text.toString())
        assertEquals(View.VISIBLE, digits.visibility)
        input.requireView().findViewById<EditText>(R.id.inputCellPhone).append("8")
        confirm.performClick()
        tapLeft(tapLeft(null))
        return input.requireActivity() as PickupActivity
    }

    /**
     * The white-listed customer Malee Shop, found by the typed number, is collected without its open task:
     * the detail of a pickup without a task, "pick up" opens the no-task form with the customer as sender; the
     * receiver is taken from the number's saved address, the parcel weighed (priced by the size and weight typed) and
     * confirmed at that price: the server opens a pickup of the customer for the courier with the parcel on it; back
     * on the detail the courier finishes that pickup.
     */
    @Test
    @Config(shadows = [ShadowWordUtil::class], instrumentedPackages = ["com.velmebex.express.util.WordUtil"])
    fun walkInCustomerIsCollectedWithoutATaskAndThePickupFinished() {
        PickupScreens.waitForConfig("article_category", 3)
        val endpoints = PickupEndpoints.of(server)
        val activity = typeCustomersNumber()
        waitFor { activity.topFragment is PickDetailFragment }
        assertTrue(server.paths().contains("GET /api/courier/v1/ticket/pickup_list/CL501"))
        assertTrue(server.paths().contains("GET /api/courier/v1/ticket/pickups/approve_record/CL501"))
        assertEquals(-1, activity.mPickTaskDetail!!.id)
        assertEquals("0812345678", activity.mPickTaskDetail!!.src_phone)
        assertEquals("CL501", activity.mPickTaskDetail!!.client_id)

        val pickUp = activity.findViewById<TextView>(R.id.tvPickup)
        assertEquals(activity.getString(R.string.pick_up), pickUp.text.toString())
        pickUp.performClick()
        waitFor { activity.topFragment is NoTaskFillFragment }
        val form = activity.topFragment as NoTaskFillFragment
        waitFor { form.articleCategoryList != null && form.requireView().findViewById<View>(R.id.submit).hasOnClickListeners() }
        assertEquals("Malee Shop", form.mDeliverAddressData!!.name)
        PickupScreens.chooseType(form, 0)
        PickupScreens.savedReceiver(server, activity, form).findViewById<View>(R.id.confirmInput).performClick()
        waitFor { activity.topFragment is NoTaskFillFragment && form.mReceiverAddressData != null }
        form.requireView().findViewById<View>(R.id.tab_weight).performClick()
        PickupScreens.weigh("1", 10, 10, 10)
        waitFor { form.mDeliveryPrice > 0 }
        // weighed again, heavier and bigger: the login's price rule prices it higher, and the form shows that price
        val first = form.mDeliveryPrice
        form.requireView().findViewById<View>(R.id.tab_weight).performClick()
        PickupScreens.weigh("4", 30, 30, 30)
        waitFor { form.mDeliveryPrice != first }
        assertTrue("${form.mDeliveryPrice} after $first", form.mDeliveryPrice > first)
        val fee = form.requireView().findViewById<TextView>(R.id.tvDetailFee).text.toString()
        assertTrue(fee, fee.contains(ParcelTextFormatter.getMoneyText(form.mDeliveryPrice)))
        form.requireView().findViewById<View>(R.id.submit).performClick()
        tapLeft(null)
        waitFor { form.pageStatus == 1 }
        assertEquals(form.getString(R.string.hint_success_pickup), ShadowToast.getTextOfLatestToast())
        val task = endpoints.pickups.values.last()
        assertEquals(10001L, task.staffId)
        assertEquals("CL501", task.fields["client_id"])
        val parcel = task.collected.single()
        assertEquals("Niran", parcel["dst_name"])
        assertEquals(4000, parcel["weight"])
        assertEquals(form.mDeliveryPrice, (parcel["total_amount"] as Number).toInt())
        assertEquals(task.id, activity.mPickTaskDetail!!.id)

        PickupScreens.finishFromDetail(activity, task)
        assertTrue(server.paths().contains("POST /api/courier/v1/ticket/${task.id}"))
        assertEquals(2, activity.mPickTaskDetail!!.state)
    }

    /**
     * A customer off the white list: the server's approve record of the customer is shown to the courier,
     * who confirms it is the same person; the pickup without a task carries that record, and the detail opens once.
     */
    @Test
    @Config(shadows = [ShadowWordUtil::class], instrumentedPackages = ["com.velmebex.express.util.WordUtil"])
    fun customerOffTheWhiteListIsConfirmedByItsApproveRecord() {
        PickupEndpoints.of(server).whiteList.remove("CL501")
        val activity = typeCustomersNumber()
        waitFor { activity.topFragment is AuthenticationConfirmFragment }
        val check = activity.topFragment!!.requireView()
        assertEquals("Malee Shop", check.findViewById<TextView>(R.id._name).text.toString())
        check.findViewById<View>(R.id._same).performClick()
        waitFor { activity.topFragment is PickDetailFragment }
        assertEquals("ARCL501", activity.mPickTaskDetail!!.pickup_approve_record_id)
        assertEquals(1, KeeperScreens.all(activity.supportFragmentManager.fragments).count { it is PickDetailFragment })
    }

    /** The confirm screen of a customer off the white list, rotated, comes back with the customer's record. */
    @Test
    @Config(shadows = [ShadowWordUtil::class], instrumentedPackages = ["com.velmebex.express.util.WordUtil"])
    fun customerOffTheWhiteListIsStillShownAfterRotation() {
        PickupEndpoints.of(server).whiteList.remove("CL501")
        val activity = typeCustomersNumber()
        waitFor { activity.topFragment is AuthenticationConfirmFragment }
        activity.recreate()
        waitFor { ExpressApplication.instance().mTopActivity.let { it is PickupActivity && it !== activity } }
        val again = ExpressApplication.instance().mTopActivity as PickupActivity
        waitFor { again.topFragment is AuthenticationConfirmFragment }
        assertEquals("Malee Shop", again.topFragment!!.requireView().findViewById<TextView>(R.id._name).text.toString())
    }
}
