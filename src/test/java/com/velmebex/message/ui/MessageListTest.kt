package com.velmebex.message.ui

import com.velmebex.express.StandInRule
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.express.AppTestSupport
import com.velmebex.express.AppTestSupport.waitFor
import com.velmebex.express.main.ExpressActivity
import com.velmebex.express.main.ShadowWordUtil
import com.velmebex.message.R
import com.velmebex.message.ui.web.MessageWebViewFragment
import com.velmebex.stub.BackyardEndpoints
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.time.Duration

/** The News tab of the main screen (the staff messages) and its unread badge. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWordUtil::class], instrumentedPackages = ["com.velmebex.express.util.WordUtil"])
class MessageListTest {
    @get:Rule val standIn = StandInRule {}
    private val server get() = standIn.server

    /** Two seconds for the app's background work to come back to the screen. */
    private fun settle() {
        // The wait runs on the wall clock, and idleMainLooper only runs tasks that are already
        // due. A delayed post is therefore not brought forward, which is why the search delay is
        // passed separately with idleFor.
        val end = System.currentTimeMillis() + 2_000
        while (System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
    }

    private fun find(fm: FragmentManager, type: Class<*>): Fragment? =
        fm.fragments.firstNotNullOfOrNull { if (type.isInstance(it)) it else find(it.childFragmentManager, type) }

    @Test
    fun newsTabListsMessagesAndOpeningOneMarksItRead() {
        val backyard = BackyardEndpoints.of(server)
        backyard.messages.add(BackyardEndpoints.Message("m1", "Route change", "<p>Use gate 2</p>", "1", 0))
        backyard.messages.add(BackyardEndpoints.Message("m2", "Holiday", "<p>Closed on Monday</p>", "1", 0))
        val main = Robolectric.buildActivity(ExpressActivity::class.java, AppTestSupport.login(server)).setup().get()
        val badge = main.findViewById<TextView>(R.id.newNumber)
        // Both messages were added with the same values, and both count as unread, so the badge is
        // expected to reach 2.
        waitFor { badge.text.toString() == "2" }
        assertEquals("2", badge.text.toString())
        assertEquals(View.VISIBLE, badge.visibility)

        main.findViewById<View>(R.id.btnNews).performClick()
        val list = main.findViewById<RecyclerView>(R.id.rv_news)
        waitFor { list.adapter?.itemCount == 2 }
        // Robolectric does not lay out the list by itself, and without a layout
        // findViewHolderForAdapterPosition finds no bound row. measure(0, 0) passes unspecified
        // specs, and the layout gives the list a 1080 by 1920 area.
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Route change", row.findViewById<TextView>(R.id.tvNewsTitle).text.toString())
        row.performClick()

        // The message fragment may sit inside a child fragment manager, hence find. The elvis
        // default keeps the poll false, rather than failing, while the fragment or its title is
        // not there yet.
        waitFor { (find(main.supportFragmentManager, MessageWebViewFragment::class.java)?.view?.findViewById<TextView>(R.id._title)?.text ?: "") == "Route change" }
        assertTrue("the stand-in records the message as read", backyard.messages[0].read)
        // Only the opened row is marked, so the other message stays unread.
        assertFalse(backyard.messages[1].read)

        // The app keeps the count for 60 s (its cache rule for message/newmsgnum); dropping the cache
        // stands for that minute. Another tab asks again, and the badge follows the stand-in.
        OKHttpWrapper.getClientInstance().cache()?.evictAll()
        // Switching tabs makes the app ask for the count again. With m1 read, one unread message
        // is left, so the badge drops from 2 to 1.
        main.findViewById<View>(R.id.btnTask).performClick()
        waitFor { badge.text.toString() == "1" }
        assertEquals(View.VISIBLE, badge.visibility)
    }

    /** A search typed and cleared again at once: the News list stays the whole list, not the search's result. */
    @Test
    fun aSearchClearedAtOnceLeavesTheWholeList() {
        val backyard = BackyardEndpoints.of(server)
        backyard.messages.add(BackyardEndpoints.Message("m1", "Route change", "<p>Use gate 2</p>", "1", 0))
        backyard.messages.add(BackyardEndpoints.Message("m2", "Holiday", "<p>Closed on Monday</p>", "1", 0))
        val main = Robolectric.buildActivity(ExpressActivity::class.java, AppTestSupport.login(server)).setup().get()
        main.findViewById<View>(R.id.btnNews).performClick()
        val list = main.findViewById<RecyclerView>(R.id.rv_news)
        waitFor { list.adapter?.itemCount == 2 }

        val search = main.findViewById<SearchView>(R.id.searchView)
        search.setQuery("Holiday", false)
        // The number of list loads is taken after typing, so the wait below passes only once
        // clearing the query has sent a new load.
        val loads = server.paths().count { it.contains("backyard/msg_list") }
        search.setQuery("", false)
        waitFor { server.paths().count { it.contains("backyard/msg_list") } > loads }
        settle()
        // the half second the search waits for more typing
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        settle()

        assertEquals(2, list.adapter?.itemCount)
    }
}
