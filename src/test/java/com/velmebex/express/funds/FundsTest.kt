/*
 * Checks the funds screen opened from the Me tab, which lists per day the COD money the courier
 * still owes. The test seeds debts on the server's BackyardEndpoints and logs in. It then starts
 * CourierShellActivity with MeFragment.FUNDS as the fragment class name and waits for the list to
 * fill before reading the first row.
 */
package com.velmebex.express.funds

import com.velmebex.express.StandInRule
import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.application.KitApplication
import com.velmebex.express.AppTestSupport
import com.velmebex.express.courier.R
import com.velmebex.express.main.CourierShellActivity
import com.velmebex.express.main.me.MeFragment
import com.velmebex.express.util.ParcelTextFormatter
import com.velmebex.stub.BackyardEndpoints
import com.velmebex.widget.tabview.TabView
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The COD funds the courier still owes, opened from the Me tab (MeFragment.FUNDS). */
@RunWith(RobolectricTestRunner::class)
@Config(application = KitApplication::class)
class FundsTest {
    /**
     * The rule's block is empty, so no login runs first; the test logs in itself after seeding the
     * debts.
     */
    @get:Rule val standIn = StandInRule {}
    /**
     * A getter, so each use reads the rule's current server rather than one captured at
     * construction.
     */
    private val server get() = standIn.server

    private fun openFunds(): CourierShellActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), CourierShellActivity::class.java)
            .putExtra("fragment_class_name", MeFragment.FUNDS)
        // setup() takes the activity through create, start and resume, so the fragment is shown on
        // return.
        return Robolectric.buildActivity(CourierShellActivity::class.java, intent).setup().get()
    }

    @Test
    fun openDaysShowWhatIsOwedAndSettledDaysStayOut() {
        val backyard = BackyardEndpoints.of(server)
        // Two debts on one day: 52000 with third argument 3 and 3000 with 1. The expected total to
        // submit is 52000 + 3000 = 55000, while the COD figure expects only the 52000.
        backyard.owe(10001, "2026-12-13", 3, "TH01", 52000)
        backyard.owe(10001, "2026-12-13", 1, "TH02", 3000)
        // closed = true marks this earlier day as settled, so it must not be listed.
        backyard.owe(10001, "2026-12-01", 3, "TH03", 1000).closed = true
        AppTestSupport.login(server)
        val activity = openFunds()
        val list = { activity.findViewById<RecyclerView>(R.id.rv_funds) }
        // Waits for a non-empty adapter first; counting right away would race the load.
        AppTestSupport.waitFor { (list()?.adapter?.itemCount ?: 0) > 0 }
        assertEquals("only the open day is listed", 1, list().adapter!!.itemCount)
        val row = list().getChildAt(0)
        assertEquals("2026-12-13", row.findViewById<TextView>(R.id.dayText).text.toString())
        // Expected texts come from the app's own formatter, so the test checks amounts, not money
        // formatting.
        assertEquals(ParcelTextFormatter.getMoneyText(55000), row.findViewById<TabView>(R.id.shouldSubmitMoney).tvMiddle.text.toString())
        assertEquals(ParcelTextFormatter.getMoneyText(52000), row.findViewById<TabView>(R.id.codMoney).tvMiddle.text.toString())
    }
}
