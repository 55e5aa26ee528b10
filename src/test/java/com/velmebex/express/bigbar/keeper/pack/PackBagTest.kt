package com.velmebex.express.bigbar.keeper.pack

import org.robolectric.annotation.Config
import com.velmebex.express.upload.NumericAddressShadow
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.express.bigbar.keeper.KeeperScreens
import com.velmebex.express.bigbar.keeper.ParcelListFragment
import com.velmebex.express.bigbar.keeper.SearchPackFragment
import com.velmebex.express.bigbar.keeper.KeeperScreens.waitLong
import com.velmebex.express.AppTestSupport
import com.velmebex.express.courier.R
import com.velmebex.express.main.adapter.BigGroupAdapter
import com.velmebex.express.main.bigbar.KeeperFragment
import com.velmebex.stub.CourierServer
import com.velmebex.widget.dialog.HintDialog
import com.velmebex.widget.tabview.TabView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer

/** The keeper packs parcels into a bag and seals it (keeper menu tile "pack"). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NumericAddressShadow::class])
class PackBagTest {
    private lateinit var server: CourierServer

    @Before
    fun logIn() {
        server = AppTestSupport.startServer()
        KeeperScreens.loginKeeper(server)
    }

    @After
    fun stopServer() = server.stop()

    /**
     * Taps "pack" in the keeper menu (KeeperFragment): the menu loads the packing address book into
     * packAddressDao, then opens PackEntryFragment, whose first page is PreparePackageFragment. The bag label
     * P00002 is scanned there and packing starts: the bag's page (StorePackageFragment) opens.
     */
    private fun startPacking(): StorePackageFragment {
        val menu = KeeperScreens.openTile<KeeperFragment>()
        // The pack tile's group, then (for a group of several) the tile in the group's popup.
        val groups = menu.requireView().findViewById<RecyclerView>(R.id.v_fragment_keeper_rv)
        val group = (groups.adapter as BigGroupAdapter).data.first { g -> g.functionList.any { it.tag == "pack" } }
        groups.measure(0, 0); groups.layout(0, 0, 1080, 1920)
        groups.findViewHolderForAdapterPosition((groups.adapter as BigGroupAdapter).data.indexOf(group))!!.itemView.performClick()
        if (group.functionList.size > 1) {
            val tiles = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<RecyclerView>(R.id._recycler)
            tiles.measure(0, 0); tiles.layout(0, 0, 1080, 1920)
            tiles.findViewHolderForAdapterPosition(group.functionList.indexOfFirst { it.tag == "pack" })!!.itemView.performClick()
        }
        var started: Intent? = null
        waitLong {
            started = started ?: generateSequence { shadowOf(menu.requireActivity()).nextStartedActivity }
                .firstOrNull { it.getStringExtra("fragment_class_name") == PackEntryFragment::class.java.canonicalName }
            started != null
        }
        val entry = KeeperScreens.open<PackEntryFragment>(started ?: error("the pack tile opened nothing; server saw ${server.paths()}"))
        val prepare = KeeperScreens.find<PreparePackageFragment>(entry.requireActivity())
        KeeperScreens.scan(prepare, "P00002")
        val start = prepare.requireView().findViewById<TextView>(R.id.startPack)
        // Off until the server has checked the label: the bag then knows its store.
        waitLong { start.isEnabled }
        start.performClick()
        return KeeperScreens.find<StorePackageFragment>(entry.requireActivity())
    }

    private fun count(bag: StorePackageFragment) = bag.requireView().findViewById<TabView>(R.id.parcelNumbers).tvMiddle.text.toString()

    @Test
    fun scannedParcelsAreSealedInTheBag() {
        val bag = startPacking()
        KeeperScreens.scan(bag, "TH0001A")
        waitLong { count(bag) == "1" }
        KeeperScreens.scan(bag, "TH0002B")
        waitLong { count(bag) == "2" }
        bag.requireView().findViewById<TextView>(R.id.complete).performClick()
        // The server checks the bag first; the keeper then confirms and the bag is sealed.
        waitLong { ShadowDialog.getLatestDialog() is HintDialog }
        (ShadowDialog.getLatestDialog() as HintDialog).hintView.findViewById<TextView>(com.velmebex.common.R.id.btn_right).performClick()
        waitLong { bag.requireActivity().isFinishing }
        assertTrue(bag.requireActivity().isFinishing)
        assertEquals(listOf("TH0002B", "TH0001A"), KeeperScreens.keeper(server).packs["P00002"])
        // The bag search shows its route (sealed at this store) and, on its parcels, the code of the store it goes to.
        val search = KeeperScreens.openTile<SearchPackFragment>()
        KeeperScreens.scan(search, "P00002")
        val routes = search.requireView().findViewById<RecyclerView>(R.id.routeRecyclerView)
        waitLong { routes.adapter!!.itemCount > 0 }
        routes.measure(0, 0); routes.layout(0, 0, 1080, 1920)
        assertEquals("Sealed\nBang Rak ", routes.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.tvMessage).text.toString())
        search.requireView().findViewById<View>(R.id.parcelNumbers).performClick()
        val list = KeeperScreens.open<ParcelListFragment>(KeeperScreens.startedFor<ParcelListFragment>(search.requireActivity()))
        val rows = list.requireView().findViewById<RecyclerView>(R.id.parcelList).apply { measure(0, 0); layout(0, 0, 1080, 1920) }
        assertEquals(listOf("CNX", "CNX"), (0..1).map { rows.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.dst).text.toString() })
    }

    private fun texts(view: View): List<String> =
        if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else listOfNotNull((view as? TextView)?.text?.toString())

    @Test
    fun parcelForAnotherStoreStaysOutOfTheBag() {
        // The refusal beeps first: the sound plays as on a phone (Robolectric knows no media of its own).
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        val bag = scanParcelForAnotherStore()
        assertFalse(bag.requireView().findViewById<TextView>(R.id.complete).isEnabled)
        assertFalse(KeeperScreens.keeper(server).packs.containsKey("P00002"))
    }

    @Test
    fun parcelForAnotherStoreIsRefusedWhenTheBeepCannotPlay() {
        // No media info: the phone cannot prepare the refusal beep, as Robolectric by default.
        scanParcelForAnotherStore()
    }

    /** Starts packing and scans a parcel for another store: the refusal dialog shows and the bag still counts 0. */
    private fun scanParcelForAnotherStore(): StorePackageFragment {
        val bag = startPacking()
        val before = ShadowDialog.getLatestDialog()
        // TH0003C goes to Khon Kaen; the bag P00002 goes to Chiang Mai.
        KeeperScreens.scan(bag, "TH0003C")
        waitLong { ShadowDialog.getLatestDialog() !== before }
        val shown = texts(ShadowDialog.getLatestDialog().window!!.decorView)
        assertTrue("the dialog shows $shown", shown.any { it.contains(bag.getString(R.string.openStoreNotThisSP)) })
        assertEquals("0", count(bag))
        return bag
    }
}
