/*
 * Checks a scanned or typed parcel number against the user's own store and the package's
 * collecting store, and adds accepted parcels to the front of the package's parcel list.
 * judgeParcelInfo rejects duplicates, looks up the parcel's destination in a coroutine, and picks
 * its rule set from pack_store_category. checkSortingMachine supplies the sorting-machine test
 * that every accepting path of category 1 needs. Every change to the list in operatePackageInfo
 * must be followed by a PackAdapter update, the count label and judgeEnable, or the screen falls
 * out of step with the data.
 */
package com.velmebex.express.bigbar.keeper.pack

import android.widget.ListView
import androidx.lifecycle.lifecycleScope
import com.velmebex.express.bigbar.adapter.PackAdapter
import com.velmebex.express.courier.R
import com.velmebex.express.input.data.InputData
import com.velmebex.express.login.data.StoreCategory
import com.velmebex.express.pack.data.PackAddressItem
import com.velmebex.express.pack.data.PackageDetailInfo
import com.velmebex.express.parcel.data.ParcelNumberDst
import com.velmebex.express.user.UserDataServiceFileImpl
import com.velmebex.widget.tabview.TabView

class StorePackageFragment : BasePackageFragment() {

    /**
     * The user info reference is read once here, before the lookup, and every branch inside the
     * coroutine uses that same reference.
     */
    override fun judgeParcelInfo(pno: String, isFromScanner: Boolean, inputData: InputData?) {
        val userInfo = UserDataServiceFileImpl.getInstance().userInfo
        //判断是否已添加过
        if (judgeSamePno(pno)) return
        // The block follows the view's lifecycle, so it waits until the view is at least created
        // and is cancelled when the view is destroyed; a null lookup result ends it without any
        // hint.
        viewLifecycleOwner.lifecycleScope.launchWhenCreated {
            val item = getParcelStoreInfo(pno) ?: return@launchWhenCreated
            // The duplicate check runs again after the lookup because the list may have gained the
            // same number while the coroutine was waiting.
            if (judgeSamePno(pno)) return@launchWhenCreated
            //如果sd为空，直接添加
            if (item.sd.isNullOrEmpty()) {
                // A parcel with no destination skips every store rule; index 0 puts the newest
                // entry first, and the input fields stay null when inputData is null.
                operatePackageInfo.parcelNumberDstList.add(0,  ParcelNumberDst(
                    pno,
                    item.sc,
                    false,
                    false,
                    isFromScanner,
                    inputData?.image_keys,
                    inputData?.input_reason_category,
                    inputData?.illegal_bar_code,
                    inputData?.manual_import_reason
                    ))
                // The list view refreshes only when its adapter is a PackAdapter; any other
                // adapter leaves the view unchanged though the data has changed.
                requireView().findViewById<ListView>(R.id.parcelList).adapter.let {
                     if (it is PackAdapter){
                         it.updateData(operatePackageInfo.parcelNumberDstList)
                     }
                 }
                this@StorePackageFragment.judgeEnable()
                // This branch returns early, so it sets the count and calls judgeEnable itself
                // instead of reaching the shared refresh at the end.
                requireView().findViewById<TabView>(R.id.parcelNumbers).tvMiddle.text = operatePackageInfo.parcelNumberDstList.size.toString()
                return@launchWhenCreated
            }
            // A distribution center or station may not pack a parcel bound for its own store id,
            // and a market pickup station or university shop may not pack one bound for its
            // ancestry; other categories and null user info skip this check.
            if (userInfo?.store_category == StoreCategory.DISTRIBUTION_CENTER.int ||
                userInfo?.store_category == StoreCategory.STATION.int
            ) {
                //如果sd==当前营业网点，则不允许
                if (item.sd == userInfo!!.store_id) {
                    hintScanPnoProblem(getString(R.string.dst_is_self_store))
                    return@launchWhenCreated
                }
            } else if (userInfo?.store_category == StoreCategory.MARKET_PICKUP_STATION.int ||
                userInfo?.store_category == StoreCategory.UNIVERSITY_SHOP.int
            ) {
                //如果sd==当前网点的上级，则不允许
                if (item.sd == userInfo!!.ancestry) {
                    hintScanPnoProblem(getString(R.string.dst_is_self_onwner))
                    return@launchWhenCreated
                }
            }
            // Any other value, null included, adds nothing and shows no hint, yet the count and
            // enable state are still refreshed at the end.
            when (operatePackageInfo.packageStore?.pack_store_category) {
                // Accepts when sd equals the package store id, or when the user has barea_enabled
                // and the store has un_seal_enabled, whatever the destination.
                3  -> {
                    //如果sd!=当前集包网点，且不满足开拆条件，则不允许
                    if (item.sd != operatePackageInfo.packageStore?.id && !(
                            userInfo!!.barea_enabled == true && operatePackageInfo.packageStore?.un_seal_enabled == true
                        )
                    ) {
                        hintScanPnoProblem(getString(R.string.openStoreNotThisSP))
                    } else {
                        operatePackageInfo.parcelNumberDstList.add(0,  ParcelNumberDst(
                            pno,
                            item.sc,
                            false,
                            false,
                            isFromScanner,
                            inputData?.image_keys,
                            inputData?.input_reason_category,
                            inputData?.illegal_bar_code,
                            inputData?.manual_import_reason
                        ))
                        requireView().findViewById<ListView>(R.id.parcelList).adapter.let {
                            if (it is PackAdapter){
                                it.updateData(operatePackageInfo.parcelNumberDstList)
                            }
                        }
                    }
                }
                // As in category 3, but a destination listed in manageStoreInfo is also accepted.
                // On rejection, a barea user whose parcel hub number differs from the store's
                // hub_no gets the pack_to_las hint and everyone else gets parcelStoreNotSame.
                2 -> {
                    //如果sd!=当前集包网点 且 当前集包网点管理的网点不包含sd，且不满足开拆条件，则不可操作
                    if (item.sd != operatePackageInfo.packageStore?.id &&
                        !operatePackageInfo.packageStore!!.manageStoreInfo.contains(item.sd) && !(
                                userInfo!!.barea_enabled == true && operatePackageInfo.packageStore?.un_seal_enabled == true
                            )
                    ) {
                        if (userInfo.barea_enabled == true && item.hn != operatePackageInfo.packageStore?.hub_no) {
                                hintScanPnoProblem(getString(R.string.pack_to_las))
                        }else{
                            hintScanPnoProblem(getString(R.string.parcelStoreNotSame))

                        }
                    } else {
                        operatePackageInfo.parcelNumberDstList.add(0,   ParcelNumberDst(
                            pno,
                            item.sc,
                            false,
                            false,
                            isFromScanner,
                            inputData?.image_keys,
                            inputData?.input_reason_category,
                            inputData?.illegal_bar_code,
                            inputData?.manual_import_reason
                        ))
                        requireView().findViewById<ListView>(R.id.parcelList).adapter.let {
                            if (it is PackAdapter){
                                it.updateData(operatePackageInfo.parcelNumberDstList)
                            }
                        }
                    }
                }
                // Every accepting path needs checkSortingMachine. With barea on and unsealing off,
                // the hub numbers must match. With barea false, a missing parcel hub, a missing
                // user hub, or a user hub equal to the store hub is enough. With both on, only the
                // machine test counts. Example: barea_enabled null matches none of the three
                // paths, so a parcel that passes the machine test gets not_aim_demolit.
                1 -> {
                    //满足分拨/开拆条件且分拣机号一致时可添加，否则按原因提示
                    if (userInfo!!.barea_enabled == true && operatePackageInfo.packageStore?.un_seal_enabled != true && operatePackageInfo.packageStore?.hub_no == item.hn && checkSortingMachine(item, operatePackageInfo) ||
                        userInfo.barea_enabled == false && (item.hn == null || userInfo.hub_no == null || userInfo.hub_no == operatePackageInfo.packageStore?.hub_no || operatePackageInfo.packageStore?.hub_no == item.hn) && checkSortingMachine(item, operatePackageInfo) ||
                        userInfo.barea_enabled == true && operatePackageInfo.packageStore?.un_seal_enabled == true && checkSortingMachine(item, operatePackageInfo)
                    ) {
                        operatePackageInfo.parcelNumberDstList.add(0,   ParcelNumberDst(
                            pno,
                            item.sc,
                            false,
                            false,
                            isFromScanner,
                            inputData?.image_keys,
                            inputData?.input_reason_category,
                            inputData?.illegal_bar_code,
                            inputData?.manual_import_reason
                        ))
                        requireView().findViewById<ListView>(R.id.parcelList).adapter.let {
                            if (it is PackAdapter){
                                it.updateData(operatePackageInfo.parcelNumberDstList)
                            }
                        }
                    } else if (!checkSortingMachine(item, operatePackageInfo)) {
                        hintScanPnoProblem(getString(R.string.sorting_machine_error_tips))
                    } else if (userInfo.barea_enabled == true && operatePackageInfo.packageStore?.un_seal_enabled != true) {
                        hintScanPnoProblem(getString(R.string.pack_to_las))
                    } else {
                        hintScanPnoProblem(getString(R.string.not_aim_demolit))
                    }
                }
            }
            // Shared refresh for all category branches; it runs whether a parcel was added or
            // rejected.
            requireView().findViewById<TabView>(R.id.parcelNumbers).tvMiddle.text = operatePackageInfo.parcelNumberDstList.size.toString()
            judgeEnable()
        }
    }

    /**包裹的分拣机号是否与集包网点的分拣机号一致，任一为空时视为一致**/
    private fun checkSortingMachine(item: PackAddressItem, operatePackageInfo: PackageDetailInfo): Boolean{
            // Trace: parcel sm "A" with store number "A" returns true here. If either value is
            // null, the next branch also returns true. Only two non-null, different values such as
            // "A" and "B" reach false.
            if (item.sm != null && operatePackageInfo.packageStore?.sorting_machine_no != null && item.sm == operatePackageInfo.packageStore?.sorting_machine_no){
                return true
            }else if (item.sm == null || operatePackageInfo.packageStore?.sorting_machine_no == null){
                return true
            }
        return false
    }

    /**
     * Adds no behaviour beyond the base class's own onDestroyView.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

}
