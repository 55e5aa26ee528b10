/*
 * Adds a scanned or typed parcel number to the package being built. A number already in the list
 * is skipped. Otherwise the parcel's store info is looked up in a coroutine tied to the view
 * lifecycle. The parcel is then either rejected with a direction hint or put at the front of the
 * shared operatePackageInfo list, after which the list and its count are refreshed.
 */
package com.velmebex.express.bigbar.keeper.pack

import android.widget.ListView
import androidx.lifecycle.lifecycleScope
import com.velmebex.express.bigbar.adapter.PackAdapter
import com.velmebex.express.courier.R
import com.velmebex.express.input.data.InputData
import com.velmebex.express.pack.data.PackAddressItem
import com.velmebex.express.parcel.data.ParcelNumberDst
import com.velmebex.ids.R as ViewIds
import com.velmebex.widget.tabview.TabView

class DirectionPackageFragment : BasePackageFragment() {
    override fun judgeParcelInfo(pno: String, isFromScanner: Boolean, inputData: InputData?) {
        // 已在列表
        if (judgeSamePno(pno)) return

        viewLifecycleOwner.lifecycleScope.launchWhenCreated {
            val parcelInfo: PackAddressItem? = getParcelStoreInfo(pno)
            // A failed lookup ends here, so judgeEnable is not called.
            if (parcelInfo == null) return@launchWhenCreated
            // Checked again because the list may have changed while the lookup was pending.
            if (judgeSamePno(pno)) return@launchWhenCreated

            // a parcel with sd set has to match the package's direction item
            if (!parcelInfo.sd.isNullOrEmpty() && !(operatePackageInfo.directionItem == parcelInfo.sn)) {
                // A parcel whose sd is null or empty skips this check and is always added.
                hintScanPnoProblem(getString(R.string.parcelDirectionNotSame))
            } else {
                // Index 0 puts the newest parcel at the top of the list.
                operatePackageInfo.parcelNumberDstList.add(0, ParcelNumberDst(pno, parcelInfo.sn, isFromScanner = isFromScanner, image_keys = inputData?.image_keys, parcel_scan_manual_import_category = inputData?.input_reason_category, illegal_bar_code = inputData?.illegal_bar_code, manual_import_reason = inputData?.manual_import_reason))
                val parcelList = requireView().findViewById<ListView>(ViewIds.id.parcelList)
                (parcelList.adapter as? PackAdapter)?.updateData(operatePackageInfo.parcelNumberDstList)

                // The tab's middle text shows the list size, for example 3 after the third parcel
                // is added.
                requireView().findViewById<TabView>(ViewIds.id.parcelNumbers).tvMiddle.text = operatePackageInfo.parcelNumberDstList.size.toString()
            }
            // Runs after every successful lookup, whether the parcel was added or rejected.
            judgeEnable()
        }
    }
}
