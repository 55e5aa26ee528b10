package com.velmebex.express.main.search

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.velmebex.core.activity.ShellActivity
import com.velmebex.core.app.ExpressApplication
import com.velmebex.express.AppTestSupport
import com.velmebex.express.core.flashAppDatabase
import com.velmebex.express.pickup.PickupScreens
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.express.courier.R
import com.velmebex.express.main.CourierShellActivity
import com.velmebex.stub.CourierServer
import com.velmebex.widget.tabview.TabView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/** Search tab > price: the freight of a parcel between two districts, quoted by the pub host's rate. */
@RunWith(RobolectricTestRunner::class)
class SearchPriceTest {
    private lateinit var server: CourierServer

    @Before
    fun setUp() {
        server = AppTestSupport.startServer()
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Logs in, opens the Search tab and taps its price entry; both addresses are picked on the address search: "Silom"
     * typed, the district that the config file lists chosen.
     */
    private fun openPriceWithAddresses(): CourierShellActivity {
        AppTestSupport.login(server)
        val tab = Robolectric.buildActivity(CourierShellActivity::class.java,
            Intent(ExpressApplication.instance(), CourierShellActivity::class.java)
                .putExtra(ShellActivity.FRAGMENT_KEY, SearchFragment::class.java.canonicalName)).setup().get()
        tab.findViewById<View>(R.id.price_standard).performClick()
        val price = Robolectric.buildActivity(CourierShellActivity::class.java, shadowOf(tab).nextStartedActivity).setup().get()
        AppTestSupport.waitForRows(1) { flashAppDatabase.addressDao().queryAllItems() }
        for (row in listOf(R.id.sendAddress, R.id.receiverAddress)) {
            price.findViewById<View>(row).performClick()
            val started = shadowOf(price).nextStartedActivityForResult
            val search = Robolectric.buildActivity(CourierShellActivity::class.java, started.intent).setup().get()
            search.findViewById<SearchView>(R.id.searchView).setQuery("Silom", false)
            val found = search.findViewById<RecyclerView>(R.id.searchedAddressView)
            AppTestSupport.waitFor { ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS); found.adapter!!.itemCount == 1 }
            PickupScreens.clickRow(found, 0)
            shadowOf(price).receiveResult(started.intent, shadowOf(search).resultCode, shadowOf(search).resultIntent)
        }
        return price
    }

    @Test
    fun quotesTheFreightByWeight() {
        val price = openPriceWithAddresses()
        assertEquals("Silom Bang Rak Bangkok", price.findViewById<TabView>(R.id.sendAddress).tvName.text.toString())
        price.findViewById<EditText>(R.id.inputWeight).setText("2.5")
        price.findViewById<View>(R.id.confirmSubmit).performClick()
        val rate = price.findViewById<TabView>(R.id.rateReturnView)
        AppTestSupport.waitFor { rate.visibility == View.VISIBLE }

        // 2.5 kg: 25 THB for the first kilogram, 10 THB for each further one started.
        assertEquals(price.getString(R.string.freight) + " 45.00", rate.tvName.text.toString())
        assertEquals(price.getString(R.string.weightPrice), rate.tvMiddle.text.toString())
        val call = synchronized(server) { server.calls.single { it.path == "/api/pub/v1/rate" } }
        assertTrue(call.body, call.body.contains("\"weight\":2500") && call.body.contains("\"dst_postal_code\":\"10500\""))
    }

    /**
     * A parcel heavier than 50 kg by its volume is quoted with that bound: the freight shows, and so does the
     * restriction line with its link to the special areas, though the stored restriction rules carry no text for it.
     */
    @Test
    fun quoteOverTheWeightBoundShowsItsFreightAndRestriction() {
        val price = openPriceWithAddresses()
        price.findViewById<EditText>(R.id.inputWeight).setText("2")
        price.findViewById<EditText>(R.id.lengthInput).setText("100")
        price.findViewById<EditText>(R.id.widthInput).setText("100")
        price.findViewById<EditText>(R.id.heightInput).setText("80")
        price.findViewById<View>(R.id.confirmSubmit).performClick()
        val limit = price.findViewById<TextView>(R.id._overweight_limit)
        AppTestSupport.waitFor { limit.visibility == View.VISIBLE }

        // 100 x 100 x 80 cm is 133.3 kg by volume: 25 THB for the first kilogram, 10 THB for each further one started.
        assertEquals(price.getString(R.string.freight) + " 1,355.00", price.findViewById<TabView>(R.id.rateReturnView).tvName.text.toString())
        assertEquals(View.VISIBLE, limit.visibility)
        assertTrue(limit.text.toString(), limit.text.toString().endsWith(price.getString(R.string.click_here_to_view_special_areas)))
    }

    @Test
    fun emptyWeightOrPartSizeIsRefusedOnTheScreen() {
        val price = openPriceWithAddresses()
        price.findViewById<View>(R.id.confirmSubmit).performClick()
        assertEquals(price.getString(R.string.hintInputKAWeight), ShadowToast.getTextOfLatestToast())
        // The sizes go all together or not at all: a length alone asks for the width.
        price.findViewById<EditText>(R.id.inputWeight).setText("1")
        price.findViewById<EditText>(R.id.lengthInput).setText("30")
        price.findViewById<View>(R.id.confirmSubmit).performClick()
        assertEquals(price.getString(R.string.hint_width_null), ShadowToast.getTextOfLatestToast())
        assertFalse(server.paths().any { it.endsWith("/rate") })
    }
}
