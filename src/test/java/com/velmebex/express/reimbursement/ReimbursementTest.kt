package com.velmebex.express.reimbursement

import com.velmebex.express.StandInRule
import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.application.KitApplication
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
import org.robolectric.shadows.ShadowToast

/** Job 51: reimbursement claims, opened from the Me tab (MeFragment.REIMBURSEMENT). */
@RunWith(RobolectricTestRunner::class)
@Config(application = KitApplication::class)
class ReimbursementTest {
    @get:Rule val standIn = StandInRule {}
    private val server get() = standIn.server

    private fun open(fragmentClassName: String?): CourierShellActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), CourierShellActivity::class.java)
            .putExtra("fragment_class_name", fragmentClassName)
        return Robolectric.buildActivity(CourierShellActivity::class.java, intent).setup().get()
    }

    @Test
    fun claimsListShowsTheServersClaims() {
        val backyard = BackyardEndpoints.of(server)
        AppTestSupport.login(server)
        backyard.fileClaim(10001, 2, 4500, "car park")
        backyard.fileClaim(10002, 1, 900, "another staff's claim")
        val activity = open(MeFragment.REIMBURSEMENT)
        val list = { activity.findViewById<RecyclerView>(R.id.rv_fee_reimbursement) }
        AppTestSupport.waitFor { (list()?.adapter?.itemCount ?: 0) > 0 }
        assertEquals(1, list().adapter!!.itemCount)
        assertTrue(server.paths().contains("GET /api/courier/v1/reimburse"))
    }

    @Test
    fun submittingWithoutCategoryIsRefusedOnTheForm() {
        AppTestSupport.login(server)
        val activity = open(FillReimbursementFragment::class.java.canonicalName)
        AppTestSupport.waitFor { activity.findViewById<TextView>(R.id.submit_reimbrusement)?.hasOnClickListeners() == true }
        activity.findViewById<TextView>(R.id.submit_reimbrusement).performClick()
        assertEquals(activity.getString(R.string.hint_choose_reimburse_category), ShadowToast.getTextOfLatestToast())
        assertTrue("nothing was sent", BackyardEndpoints.of(server).claims.isEmpty())
    }
}
