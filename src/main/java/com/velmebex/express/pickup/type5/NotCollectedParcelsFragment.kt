/*
 * Shows the parcels still not collected on the host pickup activity's type-five detail and opens a
 * scan screen for the one the user picks. Rows are built from not_collected_parcels in their
 * original order. That lets startNewPage use the same position to hand the raw entry to
 * TypeFiveScanFragment.
 */
package com.velmebex.express.pickup.type5

import android.content.Intent
import android.os.Bundle
import com.velmebex.express.courier.R
import com.velmebex.express.pickup.PickupActivity
import com.velmebex.express.pickup.type5.pickup.TypeFiveScanFragment
import com.velmebex.express.task.data.TypeFourParcelListData
import com.velmebex.express.courier.R.id as ViewIds
import com.velmebex.widget.titlebar.TitleBar
import java.io.Serializable

class NotCollectedParcelsFragment : TypeFiveBaseListFragment() {
    companion object {
        /**
         * Tags the scan fragment's result so it comes back through onActivityResult.
         */
        const val REQUEST_CODE = 32
    }

    override fun getParcelList(): ArrayList<TypeFourParcelListData> {
        val parcelList = ArrayList<TypeFourParcelListData>()
        // If the host is not a PickupActivity, or the detail or its list is null, an empty list is
        // returned.
        val activity = _mActivity as? PickupActivity
        val mTypeFivePickDetail = activity?.mTypeFivePickDetail
        mTypeFivePickDetail?.not_collected_parcels?.let {
            parcelList.addAll(it.map { order ->
                TypeFourParcelListData(
                    order.pno,
                    order.dst_phone,
                    order.dst_postal_code
                )
            })
        }
        return parcelList
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Sets the title again on every returned result, whatever the code.
        view!!.findViewById<TitleBar>(ViewIds.titleBar).tvTitle.text = getString(R.string.notPickup)
    }

    override fun startNewPage(position: Int) {
        val fragment = TypeFiveScanFragment()
        val bundle = Bundle()
        val typeFivePickDetail = (_mActivity as PickupActivity).mTypeFivePickDetail
        bundle.putSerializable("typeFourOrderInfo", typeFivePickDetail!!.not_collected_parcels!![position] as Serializable)
        fragment.arguments = bundle
        startForResult(fragment, REQUEST_CODE)

    }
}
