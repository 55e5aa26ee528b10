/*
 * Shows the courier home screen as a four-column grid of function groups, picking the agent or the
 * courier layout from the stored user's store category. Tapping a group that holds several
 * functions opens a centred popup with a three-column grid of them; a group with one function runs
 * it at once, and an empty group does nothing. Every function is routed by its string tag in
 * onFunctionClick, mostly to a host activity told which fragment to show through the
 * "fragment_class_name" extra. The scan-pickup tag first asks the server for an uncompleted pickup
 * and opens either a detail screen or the number-input screen.
 */
package com.velmebex.express.main.bigbar

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.zhouwei.library.CustomPopWindow
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.call.FlashErrorResponse
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.core.fragment.BaseTabFragment
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.bigbar.PhotoUploadFragment
import com.velmebex.express.bigbar.courier.DeliveredFragment
import com.velmebex.express.bigbar.courier.HandOverFragment
import com.velmebex.express.bigbar.courier.MarkScanFragment
import com.velmebex.express.bigbar.courier.SearchParcelFragment
import com.velmebex.express.bigbar.courier.TransferFragment
import com.velmebex.express.bigbar.courier.vip.VipPickupIndexFragment
import com.velmebex.express.bigbar.keeper.PickupWeightScanFragment
import com.velmebex.express.bigbar.keeper.ScanChangeAddressFragment
import com.velmebex.express.bigbar.material.SellMaterialActivity
import com.velmebex.express.bigbar.material.SellMaterialRecordFragment
import com.velmebex.express.claim_parcel.ClaimParcelFragment
import com.velmebex.express.counting.ui.IpcCountingScanFragment
import com.velmebex.express.courier.R
import com.velmebex.express.delivery.DeliveryActivity
import com.velmebex.express.main.CourierShellActivity
import com.velmebex.express.main.adapter.BigGroupAdapter
import com.velmebex.express.main.adapter.PopCourierAdapter
import com.velmebex.express.parcel.ParcelService
import com.velmebex.express.pickup.PickupActivity
import com.velmebex.express.pickup.QuickInputNumberFragment
import com.velmebex.express.pickup.type1.StandardInputNumberFragment
import com.velmebex.express.pickup.type3.QuickPickDetailFragment
import com.velmebex.express.scan.hasScanDevice
import com.velmebex.express.task.data.PickupData
import com.velmebex.express.tipsoff.ChooseTipsScanFragment
import com.velmebex.express.user.UserDataServiceFileImpl
import com.velmebex.express.courier.R.id as ViewIds
import com.velmebex.role.model.RoleFunctionListItemData
import com.velmebex.role.model.RoleFunctionData
import com.velmebex.widget.dialog.LoadingDialog
import org.jetbrains.anko.support.v4.startActivity
import retrofit2.Retrofit
import java.io.IOException
import kotlin.reflect.KClass

/**
 * Holds two adapters: one feeds the main grid and is filled once per view, the other is shared by
 * every popup and is refilled each time a popup opens.
 */
class CourierFragment : LoggingFragment() {
    override fun getLayoutRes() = R.layout.fragment_courier


    /**
     * Its data list is cleared and refilled in onViewPrepared, so each new view shows groups built
     * from the user info current at that moment.
     */
    private val mAdapter by lazy { BigGroupAdapter(R.layout.item_fragment_courier_group) }
    /**
     * A single instance serves every popup; showFunctionPopup replaces its list before each show,
     * so it only ever holds the functions of the group last opened.
     */
    private val mPopAdapter by lazy { PopCourierAdapter(R.layout.item_pop_big_function) }


    /**
     * Builds eight groups for the courier role. In a four-column grid the order gives row one:
     * delivery, pickup, two empty groups; row two: search, change print, unlabeled parcels, tips
     * off. The pickup group has five fixed tiles and up to two optional ones, so it holds 5, 6 or
     * 7 functions.
     */
    private fun buildCourierGroups(): List<RoleFunctionListItemData> {
        // User info is read once and used for both optional tiles below; the first check
        // dereferences it with !!, so this method expects it to be present.
        val user = UserDataServiceFileImpl.instance.getUserInfo()
        val myGroup = RoleFunctionListItemData(
            getString(R.string.pick_up_business),
            mutableListOf(
                RoleFunctionData(
                    R.drawable.tiandan_big,
                    getString(R.string.fill_order),
                    "tiandan"
                ),
                RoleFunctionData(
                    R.drawable.saomiao_big,
                    getString(R.string.scan_pick_up),
                    "saomiao"
                ),
                RoleFunctionData(
                    R.drawable.take_photo_big,
                    getString(R.string.parcelCodeTakePhoto),
                    "take_photo"
                ),
                RoleFunctionData(
                    R.drawable.sell_material_big,
                    getString(R.string.sellMaterial),
                    "sell_material"
                ),
                RoleFunctionData(
                    R.drawable.vip_big,
                    getString(R.string.vipPickup),
                    "vip"
                )
            ).apply {
                // The `== true` test on a nullable flag adds the weighing tile only when the flag
                // is exactly true; false and null both leave it out.
                if (user!!.pickup_warehouse_enable == true) {
                    add(
                        RoleFunctionData(
                            R.drawable.lanjianrucang,
                            getString(R.string.pick_up_weight),
                            "pick_up_weight"
                        )
                    )
                }

                // Same rule as above: the counting tile is added only for an explicit true. With
                // both flags true the pickup group ends with 7 tiles, weighing before counting.
                if(user.ipc_display_enabled == true) {
                    add(
                        RoleFunctionData(
                            R.drawable.icon_counting,
                            getString(R.string.ipc_counting),
                            "ipc_counting"
                        )
                    )
                }

            }
        )

        // The groups titled "zhanweifu" have empty function lists: they still take a grid cell,
        // but bindGroupClicks ignores taps on them because neither branch matches an empty list.
        return mutableListOf(
            RoleFunctionListItemData(
                getString(R.string.delivery_business),
                mutableListOf(
                    RoleFunctionData(
                        R.drawable.jiaojie_big,
                        getString(R.string.handover),
                        "jiaojie"
                    ),
                    RoleFunctionData(
                        R.drawable.tuotou_big,
                        getString(R.string.delievered),
                        "tuotou"
                    ),
                    RoleFunctionData(
                        R.drawable.biaoji_big,
                        getString(R.string.flag),
                        "biaoji"
                    ),
                    RoleFunctionData(
                        R.drawable.zhuandan_big,
                        getString(R.string.transfer_order),
                        "zhuandan"
                    )
                )
            ),
            myGroup,
            RoleFunctionListItemData(
                "zhanweifu",
                mutableListOf()
            ),
            RoleFunctionListItemData(
                "zhanweifu",
                mutableListOf()
            ),
            RoleFunctionListItemData(
                getString(R.string.searchParcel),
                mutableListOf(
                    RoleFunctionData(
                        R.drawable.chajian_big,
                        getString(R.string.searchParcel),
                        "chajian"
                    )
                )
            ),
            RoleFunctionListItemData(
                getString(R.string.changePrint),
                mutableListOf(
                    RoleFunctionData(
                        R.drawable.change_address_big,
                        getString(R.string.changePrint),
                        "change_address"
                    )
                )
            ),
            RoleFunctionListItemData(
                getString(R.string.unload_parcel_of_no_label),
                mutableListOf(
                    RoleFunctionData(
                        R.drawable.wutoujian_big,
                        getString(R.string.unload_parcel_of_no_label),
                        "claim_parcel"
                    )
                )
            ),
            RoleFunctionListItemData(
                getString(R.string.tips_off),
                mutableListOf(
                    RoleFunctionData(
                        R.drawable.weiguijian_big,
                        getString(R.string.tips_off),
                        "tips_off"
                    )
                )
            )
        )
    }

    /**
     * Builds seven groups for the agent layout: a three-tile pickup group followed by three empty
     * "zhanweifu" groups fills row one of the four-column grid, then search, change print and
     * unlabeled parcels fill row two. There is no delivery or tips-off group, and none of the
     * courier's optional or VIP/material tiles.
     */
    private fun buildAgentGroups(): List<RoleFunctionListItemData> {

        return mutableListOf(
            RoleFunctionListItemData(
                getString(R.string.pick_up_business),
                mutableListOf(
                    RoleFunctionData(
                        R.drawable.tiandan_big,
                        getString(R.string.fill_order),
                        "tiandan"
                    ),
                    RoleFunctionData(
                        R.drawable.saomiao_big,
                        getString(R.string.scan_pick_up),
                        "saomiao"
                    ),
                    RoleFunctionData(
                        R.drawable.take_photo_big,
                        getString(R.string.parcelCodeTakePhoto),
                        "take_photo"
                    )
                )
            ),
            RoleFunctionListItemData(
                "zhanweifu",
                mutableListOf()
            ),
            RoleFunctionListItemData(
                "zhanweifu",
                mutableListOf()
            ),
            RoleFunctionListItemData(
                "zhanweifu",
                mutableListOf()
            ),
            RoleFunctionListItemData(
                getString(R.string.searchParcel),
                mutableListOf(
                    RoleFunctionData(
                        R.drawable.chajian_big,
                        getString(R.string.searchParcel),
                        "chajian"
                    )
                )
            ),
            RoleFunctionListItemData(
                getString(R.string.changePrint),
                mutableListOf(
                    RoleFunctionData(
                        R.drawable.change_address_big,
                        getString(R.string.changePrint),
                        "change_address"
                    )
                )
            ),
            RoleFunctionListItemData(
                getString(R.string.unload_parcel_of_no_label),
                mutableListOf(
                    RoleFunctionData(
                        R.drawable.wutoujian_big,
                        getString(R.string.unload_parcel_of_no_label),
                        "claim_parcel"
                    )
                )
            )
        )
    }

    /**
     * Chooses by list size: more than one function opens the popup, exactly one runs it directly,
     * zero does nothing. For example the search group holds one function and opens its screen at
     * once, while the delivery group holds four and opens a popup.
     */
    private fun bindGroupClicks() {
        mAdapter.setOnItemClickListener { adapter, _, position ->
            val item = adapter.getItem(position) as RoleFunctionListItemData
            if (item.functionList.size > 1) {
                showFunctionPopup(item)
            } else if (item.functionList.isNotEmpty()) {
                onFunctionClick(item.functionList[0])
            }
        }
    }

    /**
     * Popup taps go to the same dispatcher as single-function groups, so a tag behaves the same
     * whether it is reached from the grid or from a popup.
     */
    private fun bindPopClicks() {
        mPopAdapter.setOnItemClickListener { adapter, _, position ->
            val function = adapter.getItem(position) as RoleFunctionData
            onFunctionClick(function)
        }
    }

    /**
     * Decides where the scan-pickup flow starts. A blocking loading dialog is shown, then a
     * coroutine asks the server for an uncompleted pickup. If one comes back, the pickup host
     * opens its detail screen with a PickupData built from it; if the data is null, or the request
     * fails with a FlashErrorResponse or IOException, the host opens the manual number-input
     * screen instead. The dialog is closed in every one of these outcomes.
     */
    @SuppressLint("CheckResult")
    private fun getNetData() {
        val loadingDialog = LoadingDialog(_mActivity)
        // Not cancelable, so the user cannot back out while the request runs; the only dismissal
        // is the finally block below.
        loadingDialog.setCancelable(false)
        loadingDialog.show()
        // The block runs only while the fragment's lifecycle is at least CREATED and is cancelled
        // with that lifecycle, so no screen is started after the fragment is gone.
        lifecycleScope.launchWhenCreated {
            try {
                // A new Retrofit instance is built on each call. It reuses the shared OkHttp
                // client, parses JSON with Gson and uses fetchCallUrl() as the base URL.
                val retrofit = Retrofit.Builder().client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl()).build()

                val requestApi = retrofit.create(ParcelService::class.java)
                val res =
                    requestApi.getUncompletedList().awaitFlashResponse(false, true, true)?.data

                if (res == null) {
                    //这里跳转到输入单号界面
                    startActivity<PickupActivity>("fragment_class_name" to QuickInputNumberFragment::class.java.canonicalName)
                } else {
                    startActivity<PickupActivity>(
                        "fragment_class_name" to QuickPickDetailFragment::class.java.canonicalName,
                        "params" to Bundle().apply {
                            // PickupData is filled positionally, and most fields get fixed
                            // defaults. The time is whole seconds: 1700000000123 ms / 1000 uses
                            // Long division to give 1700000000, and only then becomes a Double, so
                            // the fraction is dropped. Without profile_info the name is empty, the
                            // settlement category is 1 with the nowPay text, and the customer type
                            // is 0 with empty text. When weighing_category is 1, the onlyWeight
                            // line is put before the wage hint.
                            putSerializable(
                                "pickTaskDetail", PickupData(
                                    res.ticket_pickup_id!!,
                                    (System.currentTimeMillis() / 1000).toDouble(),
                                    1,
                                    "",
                                    1,
                                    "",
                                    if (res.profile_info != null) res.profile_info?.name else "",
                                    res.profile_info?.major_mobile ?: "",
                                    "",
                                    "",
                                    "",
                                    "",
                                    "",
                                    "",
                                    "",
                                    "",
                                    "",
                                    "",
                                    0.0,
                                    0.0,
                                    if (res.profile_info != null) res.profile_info!!.settlement_category!! else 1,
                                    if (res.profile_info != null) res.profile_info!!.settlement_category_text!! else
                                        getString(R.string.nowPay),
                                    "0m",
                                    0,
                                    0,
                                    "",
                                    false,
                                    1,
                                    1,
                                    "",
                                    0.0,
                                    if (res.profile_info != null) res.profile_info!!.customer_type_category
                                        ?: 0
                                    else 0,
                                    if (res.profile_info != null) res.profile_info!!.customer_type_category_text
                                        ?: ""
                                    else "",
                                    7,
                                    "",
                                    0,
                                    3,
                                    "",
                                    "",
                                    true,
                                    null,
                                    getString(R.string.scanPickHint),
                                    if (res.profile_info?.weighing_category == 1) (getString(R.string.onlyWeight) + "\n" + getString(
                                        R.string.hintChangeOrderAboutWage
                                    )) else getString(R.string.hintChangeOrderAboutWage),
                                    null,
                                    client_id = res.profile_info?.client_id, pickup_approve_record_id = null
                                )
                            )
                            // The raw server result travels with the built PickupData, so the
                            // detail screen gets both under separate keys.
                            putSerializable("type3_detail", res)
                        }
                    )
                }
            } catch (e: FlashErrorResponse) {
                startActivity<PickupActivity>("fragment_class_name" to QuickInputNumberFragment::class.java.canonicalName)
            } catch (e: IOException) {
                // Network failures take the same fallback. Other exception types are not caught
                // here, but the finally block still closes the dialog.
                startActivity<PickupActivity>("fragment_class_name" to QuickInputNumberFragment::class.java.canonicalName)
            } finally {
                // Runs after success, after either fallback and on cancellation, so the
                // non-cancelable dialog cannot stay on screen.
                loadingDialog.dismiss()
            }
        }

    }

    /**
     * Sets up the main grid with four columns and its spacing decoration, fills the adapter with
     * the role's groups and then attaches the group click handler.
     */
    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        requireView().findViewById<RecyclerView>(ViewIds.v_fragment_courier_rv).layoutManager =
            GridLayoutManager(context, 4)
        requireView().findViewById<RecyclerView>(ViewIds.v_fragment_courier_rv)
            .addItemDecoration(LeftSpacingDecoration())
        requireView().findViewById<RecyclerView>(ViewIds.v_fragment_courier_rv).adapter =
            mAdapter
        // Replaces the adapter's existing list. store_category 6 selects the agent layout; any
        // other value, or missing user info, takes the courier layout.
        mAdapter.data?.apply {
            this.clear()
            this.addAll(
                if (UserDataServiceFileImpl.instance.getUserInfo()?.store_category == 6) buildAgentGroups() else this@CourierFragment.buildCourierGroups()
            )
        }
        // The listener is attached after the data is in place; taps are resolved by position
        // against that list.
        bindGroupClicks()
    }

    /**
     * Returns the canonical name of scanClass when hasScanDevice() is true and fallbackClass
     * otherwise. The result is nullable because a class without a canonical name, such as an
     * anonymous class, yields null.
     */
    private inline fun <reified T : BaseTabFragment> resolveScanClassName(
        scanClass: KClass<in T>,
        fallbackClass: KClass<in T>
    ): String? {
        return if (hasScanDevice()) {
            scanClass.java.canonicalName
        } else {
            fallbackClass.java.canonicalName
        }
    }


    /**
     * Inflates a fresh popup view on each call, titles it with the group's name, shows the group's
     * functions in a three-column grid, and centres the window over the main grid with the screen
     * dimmed to alpha 0.6. A separate background view in the fragment is made visible after the
     * window is shown and hidden again when it is dismissed.
     */
    private fun showFunctionPopup(function: RoleFunctionListItemData) {
        val contentView = android.view.View.inflate(
            _mActivity,
            R.layout.pop_big_function_layout, null
        )
        contentView.findViewById<RecyclerView>(ViewIds._recycler).addItemDecoration(LeftSpacingDecoration())
        contentView.findViewById<RecyclerView>(ViewIds._recycler).layoutManager = GridLayoutManager(
            _mActivity,
            3
        )
        contentView.findViewById<RecyclerView>(ViewIds._recycler).adapter = mPopAdapter
        contentView.findViewById<TextView>(ViewIds._title).text = function.title
        // Clear then add replaces the list: opening the pickup popup with 7 tiles after the
        // delivery popup with 4 leaves 7 items, not 11.
        mPopAdapter.getData()?.clear()
        mPopAdapter.getData()?.addAll(function.functionList)
        // The popup click handler is set again on every show; it always routes to onFunctionClick.
        bindPopClicks()
        CustomPopWindow.PopupWindowBuilder(_mActivity)
            .setView(contentView)
            .enableBackgroundDark(true)
            .setBgDarkAlpha(0.6f)
            .setOnDissmissListener(
                object : PopupWindow.OnDismissListener {
                    override fun onDismiss() {
                        // The safe calls skip the hide when the fragment's view no longer exists
                        // at dismissal time.
                        view?.findViewById<ConstraintLayout>(ViewIds._background)?.visibility =
                            android.view.View.GONE
                    }
                }
            )
            .create()
            .showAtLocation(
                requireView().findViewById<RecyclerView>(ViewIds.v_fragment_courier_rv),
                Gravity.CENTER, 0, 0
            )

        // Set after showAtLocation, paired with the GONE in the dismiss listener, so the overlay
        // is only visible while a popup is open.
        view?.findViewById<ConstraintLayout>(ViewIds._background)?.visibility =
            android.view.View.VISIBLE
    }


    /**
     * Maps each tag to a screen. Pickup-side tags mostly open PickupActivity, delivery and tool
     * tags mostly open CourierShellActivity, "tuotou" uses DeliveryActivity and "sell_material"
     * uses SellMaterialActivity. "saomiao" goes through the network check in getNetData, and
     * "jiaojie" can be refused. A tag with no branch does nothing, because this `when` is used as
     * a statement without an else.
     */
    private fun onFunctionClick(function: RoleFunctionData) {
        when (function.tag) {
            "tiandan" ->
                startActivity<PickupActivity>(
                    "fragment_class_name" to StandardInputNumberFragment::class.java.canonicalName,
                    "params" to Bundle().apply {
                        // The manual order-fill screen is told through "canSkip" that the step may
                        // be skipped.
                        putBoolean("canSkip", true)
                    }
                )
            "saomiao" -> getNetData()
            "tips_off" ->
                startActivity<CourierShellActivity>(
                    "fragment_class_name" to ChooseTipsScanFragment::class.java.canonicalName
                )
            "chajian" ->
                startActivity<CourierShellActivity>(
                    "fragment_class_name" to SearchParcelFragment::class.java.canonicalName
                )
            "change_address" ->
                startActivity<CourierShellActivity>(
                    "fragment_class_name" to ScanChangeAddressFragment::class.java.canonicalName
                )
            "claim_parcel" ->
                startActivity<CourierShellActivity>(
                    "fragment_class_name" to ClaimParcelFragment::class.java.canonicalName
                )
            "take_photo" ->
                startActivity<CourierShellActivity>(
                    "fragment_class_name" to PhotoUploadFragment::class.java.canonicalName
                )
            "vip" ->
                startActivity<PickupActivity>(
                    "fragment_class_name" to VipPickupIndexFragment::class.java.canonicalName
                )
            "sell_material" ->
                startActivity<SellMaterialActivity>(
                    "fragment_class_name" to SellMaterialRecordFragment::class.java.canonicalName
                )
            // 揽件称重
            "pick_up_weight" -> {
                startActivity<CourierShellActivity>(
                    "fragment_class_name" to PickupWeightScanFragment::class.java.canonicalName
                )
            }
            "jiaojie" -> {
                // `!= false` lets missing user info or a missing flag through; only an explicit
                // false blocks the handover screen.
                val canScanWaybill = UserDataServiceFileImpl.instance.getUserInfo()?.delivery_scan_allowed != false
                if (canScanWaybill) {
                    startActivity<CourierShellActivity>(
                        "fragment_class_name" to HandOverFragment::class.java.canonicalName
                    )
                } else {
                    // A refused handover only shows a short toast; nothing is started.
                    Toast.makeText(
                        requireActivity(),
                        getString(R.string.only_courier_string),
                        Toast.LENGTH_SHORT
                    ).show()
                }

            }
            "tuotou" ->
                startActivity<DeliveryActivity>(
                    "fragment_class_name" to DeliveredFragment::class.java.canonicalName
                )
            "biaoji" ->
                startActivity<CourierShellActivity>(
                    "fragment_class_name" to MarkScanFragment::class.java.canonicalName
                )
            "zhuandan" ->
                startActivity<CourierShellActivity>(
                    "fragment_class_name" to TransferFragment::class.java.canonicalName
                )
            "ipc_counting" ->
                startActivity<CourierShellActivity>(
                    "fragment_class_name" to IpcCountingScanFragment::class.java.canonicalName
                )
        }
    }
}
