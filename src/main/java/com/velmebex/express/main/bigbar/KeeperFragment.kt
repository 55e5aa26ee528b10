/*
 * Builds the keeper's home screen as a four-column grid of function groups, choosing the groups
 * from the stored user's store category and feature flags. Tapping a group with one function opens
 * that function right away. Tapping a group with several functions shows a centered popup with a
 * three-column grid, and the popup reuses one shared adapter each time. Every function is resolved
 * by its string tag in openFunction, which mostly starts a host activity and passes the target
 * fragment's canonical class name under "fragment_class_name", with an optional "params" bundle.
 * The "pack" tag first downloads address data, replaces the local pack address table, and only
 * then opens the pack entry screen.
 */
package com.velmebex.express.main.bigbar

import android.os.Bundle
import android.view.Gravity
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import com.example.zhouwei.library.CustomPopWindow
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.fragment.BaseTabFragment
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.bigbar.PhotoUploadFragment
import com.velmebex.express.bigbar.courier.HandoverInputCliendIdFragment
import com.velmebex.express.bigbar.courier.SearchParcelFragment
import com.velmebex.express.bigbar.keeper.ReceiveScanFragment
import com.velmebex.express.bigbar.keeper.ReceiveWeighScanFragment
import com.velmebex.express.bigbar.keeper.ReserveScanFragment
import com.velmebex.express.bigbar.keeper.ScanChangeAddressFragment
import com.velmebex.express.bigbar.keeper.ScanChangeWeightFragment
import com.velmebex.express.bigbar.keeper.SearchPackFragment
import com.velmebex.express.bigbar.keeper.issue.IssueHandoverFragment
import com.velmebex.express.bigbar.keeper.open.OpenScanFragment
import com.velmebex.express.bigbar.keeper.pack.PackEntryFragment
import com.velmebex.express.bigbar.material.SellMaterialActivity
import com.velmebex.express.bigbar.material.SellMaterialRecordFragment
import com.velmebex.express.car_operate.CarIndexFragment
import com.velmebex.express.car_operate.CarOperationActivity
import com.velmebex.express.car_operate.InboundAttendanceFragment
import com.velmebex.express.car_operate.InboundScanFragment
import com.velmebex.express.car_operate.OutboundScanFragment
import com.velmebex.express.claim_parcel.ClaimParcelFragment
import com.velmebex.express.core.getFlashAppDatabase
import com.velmebex.express.counting.ui.IpcCountingScanFragment
import com.velmebex.express.courier.R
import com.velmebex.express.driveout.DriveOutScanFragment
import com.velmebex.express.inventory.InventoryFragment
import com.velmebex.express.main.CourierShellActivity
import com.velmebex.express.main.adapter.BigGroupAdapter
import com.velmebex.express.main.adapter.PopCourierAdapter
import com.velmebex.express.pack.PackApi
import com.velmebex.express.pack.data.PackAddressItem
import com.velmebex.express.pickup.CarEventFragment
import com.velmebex.express.pickup.PickupActivity
import com.velmebex.express.pickup.type1.StandardInputNumberFragment
import com.velmebex.express.scan.hasScanDevice
import com.velmebex.express.tipsoff.ChooseTipsScanFragment
import com.velmebex.express.user.UserDataServiceFileImpl
import com.velmebex.role.model.RoleFunctionListItemData
import com.velmebex.role.model.RoleFunctionData
import com.velmebex.widget.dialog.LoadingDialog
import kotlinx.android.synthetic.main.fragment_keeper.*
import kotlinx.android.synthetic.main.pop_big_function_layout.view.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.reflect.KClass
import org.jetbrains.anko.support.v4.startActivity
import retrofit2.Retrofit

/**
 * 库管相关功能的fragment
 */
class KeeperFragment : LoggingFragment() {


    companion object {
        const val PACK_DATA_KEY = "pack_data"
    }


    /**
     * Adapter for the main grid; each item is one RoleFunctionListItemData group, and its data
     * list is cleared and refilled in onViewPrepared.
     */
    private val mAdapter: BigGroupAdapter by lazy {
        BigGroupAdapter(R.layout.item_fragment_courier_group)
    }
    /**
     * A single popup adapter shared by every group popup; showFunctionPopup replaces its data with
     * the tapped group's functions before each showing.
     */
    private val mPopAdapter: PopCourierAdapter by lazy {
        PopCourierAdapter(R.layout.item_pop_big_function)
    }

    /**
     * Sets up the grid, then fills mAdapter with either the fixed retail list or a list assembled
     * from user flags, and binds the group click handler last.
     */
    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        v_fragment_keeper_rv.layoutManager = GridLayoutManager(context, 4)
        v_fragment_keeper_rv.addItemDecoration(LeftSpacingDecoration())
        v_fragment_keeper_rv.adapter = mAdapter

        // Nine groups, used only when store_category is 6; groups with two or three functions open
        // a popup, single-function groups open directly.
        val retailTeamKeeper = listOf(
                RoleFunctionListItemData(getString(R.string.keeper_business), mutableListOf(
                        RoleFunctionData(R.drawable.shoujianrucang_big, getString(R.string.receive_warehouse),"shoujianrucang"),
                        RoleFunctionData(R.drawable.fajianchucang_big, getString(R.string.shipment_warehouse),"fajianchucang"))),
                RoleFunctionListItemData(getString(R.string.pick_up_business), mutableListOf(
                        RoleFunctionData(R.drawable.tiandan_big, getString(R.string.fill_order),"tiandan"),
                        RoleFunctionData(R.drawable.take_photo_big, getString(R.string.parcelCodeTakePhoto),"take_photo"))),
                RoleFunctionListItemData(getString(R.string.pack_operation), mutableListOf(
                        RoleFunctionData(R.drawable.pack_big, getString(R.string.pack),"pack"),
                        RoleFunctionData(R.drawable.open_big, getString(R.string.openPackage),"open"),
                        RoleFunctionData(R.drawable.pack_search_big, getString(R.string.searchPack),"pack_search"))),
                RoleFunctionListItemData(getString(R.string.carOperation), mutableListOf(
                        RoleFunctionData(R.drawable.inbound_big, getString(R.string.car_in_attendance),"car_inbound"),
                        RoleFunctionData(R.drawable.open_car, getString(R.string.jieche),"open_car"),
                        RoleFunctionData(R.drawable.outbound_big, getString(R.string.carOutbound),"car_outbound"))),
                RoleFunctionListItemData(getString(R.string.searchParcel), mutableListOf(RoleFunctionData(R.drawable.chajian_big, getString(R.string.searchParcel),"chajian"))),
                RoleFunctionListItemData(getString(R.string.reserve_warehouse), mutableListOf(RoleFunctionData(R.drawable.huojianliucang_big, getString(R.string.reserve_warehouse),"huojianliucang"))),
                RoleFunctionListItemData(getString(R.string.changeWeight), mutableListOf(RoleFunctionData(R.drawable.fucheng_big, getString(R.string.changeWeight),"fucheng"))),
                RoleFunctionListItemData(getString(R.string.changePrint), mutableListOf(RoleFunctionData(R.drawable.change_address_big, getString(R.string.changePrint),"change_address"))),
                RoleFunctionListItemData(getString(R.string.unload_parcel_of_no_label), mutableListOf(RoleFunctionData(R.drawable.wutoujian_big, getString(R.string.unload_parcel_of_no_label),"claim_parcel")))
        )
        // If getUserInfo returns null, the !! on the next check throws a NullPointerException, so
        // a stored user is a precondition for this screen.
        val userInfo = UserDataServiceFileImpl.getInstance().getUserInfo()
        // Clearing first keeps the grid from doubling its groups if the view is prepared again on
        // the same adapter instance.
        mAdapter.data.clear()
        // Category 6 gets the fixed retail list; any other value, including other categories, goes
        // through the flag-driven list below.
        if (userInfo!!.store_category == 6 ) {
            mAdapter.data.addAll(retailTeamKeeper)
        } else {
            // Starts with the keeper group holding three functions; the list is mutable so later
            // groups and flag-gated entries can be appended in display order.
            val businessKeeper = mutableListOf(
                    RoleFunctionListItemData(getString(R.string.keeper_business), mutableListOf(
                            RoleFunctionData(R.drawable.shoujianrucang_big, getString(R.string.receive_warehouse),"shoujianrucang"),
                            RoleFunctionData(R.drawable.fajianchucang_big, getString(R.string.shipment_warehouse),"fajianchucang"),
                            RoleFunctionData(R.drawable.daojianrucang_big, getString(R.string.arrival_warehouse),"daojianrucang")))
            )
            // The flags are nullable Booleans, so "== true" treats null the same as false; when
            // set, the keeper group grows to four functions at index 0.
            if (userInfo.pickup_warehouse_enable == true) {
                businessKeeper[0].functionList.add(RoleFunctionData(R.drawable.lanjianrucang, getString(R.string.pick_parcel_in_warehose),"lanjianrucang"))
            }
            // Appends the remaining groups in grid order; the three empty groups take up grid
            // cells but do nothing when tapped, because bindGroupClicks ignores groups with an
            // empty function list.
            businessKeeper.addAll(listOf(
                    RoleFunctionListItemData(getString(R.string.pick_up_business), mutableListOf(
                            RoleFunctionData(R.drawable.tiandan_big, getString(R.string.fill_order),"tiandan"),
                            RoleFunctionData(R.drawable.take_photo_big, getString(R.string.parcelCodeTakePhoto),"take_photo"),
                            RoleFunctionData(R.drawable.sell_material_big, getString(R.string.sellMaterial),"sell_material")).also{
                        // Appended inside also so the pick-up group has three functions, or four
                        // when the IPC display flag is true.
                        if (userInfo.ipc_display_enabled == true) {
                            it.add(RoleFunctionData(R.drawable.icon_counting, getString(R.string.ipc_counting), "ipc_counting"))
                        }
                    }),
                    RoleFunctionListItemData(getString(R.string.issue_and_reserve), mutableListOf(
                            RoleFunctionData(R.drawable.yinanjian_big, getString(R.string.difficulty_handover),"yinanjian"),
                            RoleFunctionData(R.drawable.huojianliucang_big, getString(R.string.reserve_warehouse),"huojianliucang"))),
                    RoleFunctionListItemData(getString(R.string.pack_operation), mutableListOf(
                            RoleFunctionData(R.drawable.pack_big, getString(R.string.pack),"pack"),
                            RoleFunctionData(R.drawable.open_big, getString(R.string.openPackage),"open"),
                            RoleFunctionData(R.drawable.pack_search_big, getString(R.string.searchPack),"pack_search"))),
                    RoleFunctionListItemData(getString(R.string.carOperation), mutableListOf(
                            RoleFunctionData(R.drawable.inbound_big, getString(R.string.car_in_attendance),"car_inbound"),
                            RoleFunctionData(R.drawable.open_car, getString(R.string.jieche),"open_car"),
                            RoleFunctionData(R.drawable.outbound_big, getString(R.string.carOutbound),"car_outbound"))),
                    RoleFunctionListItemData("zhanweifu", mutableListOf()),
                    RoleFunctionListItemData("zhanweifu", mutableListOf()),
                    RoleFunctionListItemData("zhanweifu", mutableListOf()),
                    RoleFunctionListItemData(getString(R.string.searchParcel), mutableListOf(RoleFunctionData(R.drawable.chajian_big, getString(R.string.searchParcel),"chajian"))),
                    RoleFunctionListItemData(getString(R.string.changeWeight), mutableListOf(RoleFunctionData(R.drawable.fucheng_big, getString(R.string.changeWeight),"fucheng"))),
                    RoleFunctionListItemData(getString(R.string.changePrint), mutableListOf(RoleFunctionData(R.drawable.change_address_big, getString(R.string.changePrint),"change_address"))),
                    RoleFunctionListItemData(getString(R.string.unload_parcel_of_no_label), mutableListOf(RoleFunctionData(R.drawable.wutoujian_big, getString(R.string.unload_parcel_of_no_label),"claim_parcel"))),
                    RoleFunctionListItemData(getString(R.string.tips_off), mutableListOf(RoleFunctionData(R.drawable.weiguijian_big, getString(R.string.tips_off),"tips_off")))
            ))
            // Inventory is added only when enabled and before the car event group, so car event
            // always ends up as the final grid cell.
            if (userInfo.inventory_enabled == true) {
                businessKeeper.add(RoleFunctionListItemData(getString(R.string.inventory), mutableListOf(RoleFunctionData(R.drawable.panku, getString(R.string.inventory), "inventory"))))
            }
            // Added unconditionally, so every non-retail list ends with this single-function
            // group.
            businessKeeper.add(RoleFunctionListItemData(getString(R.string.car_event_registration), mutableListOf(RoleFunctionData(R.drawable.car_event_big, getString(R.string.car_event_registration),"car_event"))))
            mAdapter.data.addAll(businessKeeper)
        }
        // Group clicks read the item from the adapter at tap time, so they always see the list
        // filled above.
        bindGroupClicks()
    }

    /**
     * Chooses by function count: more than one shows the popup, exactly one opens it directly, and
     * zero does nothing. For example, the pack group with three functions opens a popup, while the
     * search parcel group opens SearchParcelFragment at once.
     */
    private fun bindGroupClicks() {
        // The safe cast skips any item that is not a RoleFunctionListItemData instead of throwing.
        mAdapter.setOnItemClickListener { adapter, _, position ->
            val item = adapter.getItem(position) as? RoleFunctionListItemData
            if (item != null) {
                if (item.functionList.size > 1) {
                    showFunctionPopup(item)
                } else if (item.functionList.isNotEmpty())
                    openFunction(item.functionList[0])
            }
        }
    }

    /**
     * Registered each time a popup is shown; the hard cast assumes the popup adapter holds only
     * RoleFunctionData, which showFunctionPopup guarantees by filling it from a group's function
     * list.
     */
    private fun bindPopClicks() {
        mPopAdapter.setOnItemClickListener { adapter, view, position ->
            val item = adapter.getItem(position) as RoleFunctionData
            openFunction(item)
        }
    }

    /**
     * Dispatches on the tag string; a tag with no matching branch does nothing. Most tags start
     * CourierShellActivity, car operations use CarOperationActivity, and sell material and fill
     * order use their own activities, all with "fragment_class_name" naming the fragment to host.
     */
    private fun openFunction(item: RoleFunctionData) {
        when(item.tag) {
            "shoujianrucang" -> {
                startActivity<CourierShellActivity>(
                        "fragment_class_name" to ReceiveScanFragment::class.java.canonicalName)
            }
            "huojianliucang" -> {
                startActivity<CourierShellActivity>(
                        "fragment_class_name" to ReserveScanFragment::class.java.canonicalName)
            }
            "fajianchucang" -> {
                // Same fragment as the "daojianrucang" branch; only the TYPE int in the "params"
                // bundle differs, 1 here and 0 there.
                startActivity<CourierShellActivity>(
                        "fragment_class_name" to DriveOutScanFragment::class.java.canonicalName,
                        "params" to Bundle().apply { putInt("TYPE", 1) })
            }
            "daojianrucang" -> {
                // TYPE 0 tells DriveOutScanFragment which of its two modes to run; the tag and
                // fragment pairing must stay in step with the 1 used for "fajianchucang".
                startActivity<CourierShellActivity>(
                        "fragment_class_name" to DriveOutScanFragment::class.java.canonicalName,
                        "params" to Bundle().apply { putInt("TYPE", 0) })
            }
            "pack" -> {
                // Does not navigate here; PackEntryFragment is started only after the address
                // download succeeds and the local table has been rewritten.
                toGetPackagePreInfo()
            }
            "open" -> {
                startActivity<CourierShellActivity>(
                        "fragment_class_name" to OpenScanFragment::class.java.canonicalName)
            }
            "car_outbound" -> {
                startActivity<CarOperationActivity>(
                        "fragment_class_name" to OutboundScanFragment::class.java.canonicalName)
            }
            "car_inbound" -> {
                startActivity<CarOperationActivity>(
                        "fragment_class_name" to InboundAttendanceFragment::class.java.canonicalName)
            }
            "keeper_handover" -> {
                startActivity<CourierShellActivity>(
                        "fragment_class_name" to HandoverInputCliendIdFragment::class.java.canonicalName)
            }
            "open_car" -> {
                startActivity<CarOperationActivity>(
                        "fragment_class_name" to InboundScanFragment::class.java.canonicalName)
            }
            "fucheng" -> {
                startActivity<CourierShellActivity>(
                        "fragment_class_name" to ScanChangeWeightFragment::class.java.canonicalName)
            }
            "car_operation" -> {
                startActivity<CarOperationActivity>(
                        "fragment_class_name" to CarIndexFragment::class.java.canonicalName)
            }
            "change_address" -> {
                startActivity<CourierShellActivity>(
                        "fragment_class_name" to ScanChangeAddressFragment::class.java.canonicalName)
            }
            "take_photo" -> {
                startActivity<CourierShellActivity>(
                        "fragment_class_name" to PhotoUploadFragment::class.java.canonicalName)
            }
            "yinanjian" -> {
                startActivity<CourierShellActivity>(
                        "fragment_class_name" to IssueHandoverFragment::class.java.canonicalName)
            }
            "chajian" -> {
                startActivity<CourierShellActivity>(
                        "fragment_class_name" to SearchParcelFragment::class.java.canonicalName)
            }
            "tips_off" -> {
                startActivity<CourierShellActivity>(
                        "fragment_class_name" to ChooseTipsScanFragment::class.java.canonicalName)
            }
            "pack_search" -> {
                startActivity<CourierShellActivity>(
                        "fragment_class_name" to SearchPackFragment::class.java.canonicalName)
            }
            "claim_parcel" -> {
                startActivity<CourierShellActivity>(
                        "fragment_class_name" to ClaimParcelFragment::class.java.canonicalName)
            }
            "inventory" -> {
                startActivity<CourierShellActivity>(
                        "fragment_class_name" to InventoryFragment::class.java.canonicalName)
            }
            "car_event" -> {
                startActivity<CourierShellActivity>(
                        "fragment_class_name" to CarEventFragment::class.java.canonicalName)
            }
            "sell_material" -> {
                // Uses SellMaterialActivity as host rather than CourierShellActivity, so that
                // activity must understand the same "fragment_class_name" extra.
                startActivity<SellMaterialActivity>(
                    "fragment_class_name" to SellMaterialRecordFragment::class.java.canonicalName)
            }
            "tiandan" -> {
                // Passes canSkip true inside the "params" bundle to the standard number input
                // screen hosted by PickupActivity.
                startActivity<PickupActivity>(
                        "fragment_class_name" to StandardInputNumberFragment::class.java.canonicalName, "params" to Bundle().apply { putBoolean("canSkip", true) })
            }
            "ipc_counting" -> {
                startActivity<CourierShellActivity>("fragment_class_name" to  IpcCountingScanFragment::class.java.canonicalName)
            }
            "lanjianrucang" -> {
                startActivity<CourierShellActivity>("fragment_class_name" to ReceiveWeighScanFragment::class.java.canonicalName)
            }
        }
    }

    /**
     * Picks the first class name when a scan device is present, otherwise the second.
     */
    private fun <T : BaseTabFragment> getFrag(clazz: KClass<in T>, altClazz: KClass<in T>): String {
                // Checks the device for a scanner on each call, so the result can differ between
                // devices; it returns the JVM canonical name, which is the form the host
                // activities receive.
                return if(hasScanDevice()) {
                    clazz.java.canonicalName
                } else {
                    altClazz.java.canonicalName
                }
    }

    /**
     * A new content view is inflated for each popup, while the adapter is shared, so only one
     * group's functions can be shown at a time.
     */
    private fun showFunctionPopup(item: RoleFunctionListItemData) {
        val contView = View.inflate(context, R.layout.pop_big_function_layout, null)
        contView._recycler.addItemDecoration(LeftSpacingDecoration())
        // Three columns in the popup, against four in the main grid.
        contView._recycler.layoutManager = GridLayoutManager(context, 3)
        contView._recycler.adapter = mPopAdapter
        contView._title.text = item.title
        // Clearing before addAll ensures the popup shows only the tapped group's functions, not
        // those left from a previous popup.
        mPopAdapter.data.clear()
        mPopAdapter.data.addAll(item.functionList)
        // Rebinds the popup click handler so taps in this popup route through openFunction.
        bindPopClicks()
        // Builds a popup that dims the window to 0.6 alpha; the dismiss listener hides the
        // fragment's own _background overlay again.
        val customPopWindow = CustomPopWindow.PopupWindowBuilder(context)
                .setView(contView)
                .enableBackgroundDark(true)
                .setBgDarkAlpha(0.6f)
                .setOnDissmissListener {
                    // Undoes the visibility set after showAtLocation, so the overlay is visible
                    // exactly while a popup is open.
                    _background.visibility = View.GONE
                }
                .create()
        // Anchored to the main grid only to reach its window; Gravity.CENTER with zero offsets
        // centers it on screen.
        customPopWindow.showAtLocation(v_fragment_keeper_rv, Gravity.CENTER, 0, 0)
        _background.visibility = View.VISIBLE
    }

    /**
     * 获取地址簿
     */
    private fun toGetPackagePreInfo(){
        // A non-cancelable loading dialog blocks the screen while the address download runs, so
        // the pack flow cannot be started twice.
        val dialog = LoadingDialog(_mActivity)
        dialog.setCancelable(false)
        dialog.show()
        // The coroutine is tied to the fragment's lifecycle; it runs while the fragment is at
        // least CREATED and is cancelled when that lifecycle is destroyed.
        lifecycleScope.launchWhenCreated {
            // Builds a Retrofit client on each call, using the shared OkHttp client, Gson
            // conversion and the base URL from fetchCallUrl, then suspends on awaitFlashResponse;
            // the result is nullable, as the ?.let below assumes.
            val apiServer = Retrofit.Builder()
                .client(OKHttpWrapper.getClientInstance())
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .baseUrl(fetchCallUrl())
                .build()
                .create(PackApi::class.java)
                .getBasePackageInfo()
                .awaitFlashResponse()
            // Dismissed before the result is inspected, so the dialog closes whether the response
            // is null, a failure code or a success.
            dialog.dismiss()
            apiServer?.let {
                // Only code 1 proceeds; any other code or a null response leaves the user on this
                // screen with no navigation.
                when(it.code){
                    1 ->{
                        apiServer.data.apply {
                            // Database writes move to the IO dispatcher, and the coroutine resumes
                            // on its original dispatcher before starting the activity.
                            withContext(Dispatchers.IO){
                                // Clearing first makes the table hold only this response's
                                // entries; district and city records are mapped to the same
                                // PackAddressItem fields and stored in one table.
                                getFlashAppDatabase().packAddressDao().clearAll()
                                getFlashAppDatabase().packAddressDao().insertAll(district_no.map { item ->
                                    PackAddressItem(
                                        item.sk, item.sd, item.sn, item.sc, item.hc, item.hn,
                                        item.sm
                                    )
                                })
                                // City entries are inserted after district entries in the same
                                // table, so readers cannot tell the two sources apart by storage
                                // alone.
                                getFlashAppDatabase().packAddressDao().insertAll(city_no.map { item ->
                                    PackAddressItem(
                                        item.sk, item.sd, item.sn, item.sc, item.hc, item.hn,
                                        item.sm
                                    )
                                })
                            }
                        }
                        // Runs only after withContext returns, so PackEntryFragment opens with the
                        // address table already repopulated.
                        startActivity<CourierShellActivity>(
                            "fragment_class_name" to PackEntryFragment::class.java.canonicalName)
                    }
                }
            }
        }
    }

    /**
     * The fragment_keeper layout supplies v_fragment_keeper_rv and _background, which the
     * synthetic view accessors in this class depend on.
     */
    override fun getLayoutRes(): Int = R.layout.fragment_keeper

    override fun onDestroyView() {
        super.onDestroyView()

    }
}
