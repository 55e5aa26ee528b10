/*
 * Checks that the label-order form of a quick pickup demands an item type before a weight can be
 * chosen. The test waits for the article_category configuration, opens pickup 502 through
 * PickupScreens and taps pick up. It then types the label code into the BaseQuickFragment found in
 * the activity and finds the AddLabelOrderFragment that this leads to. Clicking weight must only
 * toast the please_select_type string, open no new dialog and leave submit disabled.
 */
package com.velmebex.express.bigbar.courier

import org.robolectric.annotation.Config
import com.velmebex.express.main.ShadowWordUtil
import android.view.View
import android.widget.TextView
import com.velmebex.express.AppTestSupport.waitFor
import com.velmebex.express.StandInRule
import com.velmebex.express.bigbar.BaseQuickFragment
import com.velmebex.express.bigbar.keeper.KeeperScreens
import com.velmebex.express.courier.R
import com.velmebex.express.pickup.PickupScreens
import com.velmebex.express.pickup.type3.QuickPickDetailFragment
import com.velmebex.widget.tabview.TabView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * A label order of a quick (type 3) pickup opened as the courier opens it: the pickup's "pick up", the label
 * code typed on the scan screen. (The order filled, submitted and the pickup finished: pickup.QuickPickupTest.)
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWordUtil::class], instrumentedPackages = ["com.velmebex.express.util.WordUtil"])
class LabelOrderTest {
    /**
     * The rule supplies the server that PickupScreens.open is pointed at.
     */
    @get:Rule
    val standIn = StandInRule()

    @Test
    fun weightBeforeItemTypeAsksForTheTypeAndOpensNoDialog() {
        // Waits for the article_category configuration, with 3 as passed, before the screen that
        // reads it is opened.
        PickupScreens.waitForConfig("article_category", 3)
        val activity = PickupScreens.open(standIn.server, QuickPickDetailFragment::class.java, 502)
        // The pick up button is only tapped once mQuickPickupDetail is non-null.
        waitFor { activity.mQuickPickupDetail != null }
        activity.findViewById<View>(R.id.tvPickup).performClick()
        PickupScreens.typeNumber(activity, KeeperScreens.find<BaseQuickFragment>(activity), "TH0000LB0002")
        val order = KeeperScreens.find<AddLabelOrderFragment>(activity)
        val weight = order.requireView().findViewById<TabView>(R.id.chooseWeight)
        // The weight tab gets its listener only after the form is set up, so a click made earlier
        // would prove nothing.
        waitFor { weight.hasOnClickListeners() }
        // The latest dialog is kept from before the click, so the check below catches any dialog
        // the click opens.
        val before = ShadowDialog.getLatestDialog()
        weight.performClick()
        assertEquals(order.getString(R.string.please_select_type), ShadowToast.getTextOfLatestToast())
        assertEquals(before, ShadowDialog.getLatestDialog())
        assertFalse(order.requireView().findViewById<TextView>(R.id.quicklyPickSubmit).isEnabled)
    }
}
