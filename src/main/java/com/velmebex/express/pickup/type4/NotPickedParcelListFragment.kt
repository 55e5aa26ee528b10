/*
 * Builds the list of parcels a type-four pickup has not yet collected and titles the screen for
 * it. The list is read on demand from the hosting PickupActivity's mTypeFourPickDetail, so it
 * matches whatever detail the activity holds at that moment. The base fragment consumes parcelList
 * and calls onViewPrepared and startNewPage.
 */
package com.velmebex.express.pickup.type4

import android.os.Bundle
import android.view.View
import com.velmebex.express.courier.R
import com.velmebex.express.pickup.PickupActivity
import com.velmebex.express.pickup.type4.sign.CustomerStaffSignFragment
import com.velmebex.express.pickup.type4.sign.StaffSignActivity
import com.velmebex.express.task.data.TypeFourParcelListData
import com.velmebex.express.courier.R.id as ViewIds
import com.velmebex.widget.titlebar.TitleBar
import org.jetbrains.anko.internals.AnkoInternals

class NotPickedParcelListFragment : BaseTypeFourParcelFragment() {
    companion object {
        const val REQUEST_PARCEL_DETAIL = 32
    }

    // Opens the staff signature screen for the current pickup task.
    private fun toStaffSign() {
        Bundle().apply {
            // The !! throws if the activity has no mPickTaskDetail. The id is sent as a string
            // under "pickupTaskId", the same key PickupTaskDetailFragment uses.
            putString("pickupTaskId", (_mActivity as PickupActivity).mPickTaskDetail!!.id.toString())
        }.also { bundle ->
            startActivityForResult(
                AnkoInternals.createIntent(
                    requireActivity(),
                    StaffSignActivity::class.java,
                    arrayOf<Pair<String, Any?>>(
                        "fragment_class_name" to CustomerStaffSignFragment::class.java.canonicalName,
                        "params" to bundle
                    )
                ),
                191
            )
        }
    }

    /**
     * Each read builds a new list. It is empty when the host is not a PickupActivity or when the
     * detail or not_collected_parcels is null.
     */
    override val parcelList: ArrayList<TypeFourParcelListData> get() {
        return arrayListOf<TypeFourParcelListData>().apply {
            (_mActivity as? PickupActivity)?.apply {
                mTypeFourPickDetail?.apply {
                    // Keeps the order of not_collected_parcels. The fourth argument is set to
                    // false here, while the collected list leaves it to the constructor default.
                    not_collected_parcels?.map { parcel ->
                        TypeFourParcelListData(
                            parcel.pno,
                            parcel.dst_phone,
                            parcel.dst_postal_code,
                            false
                        )
                    }?.let { addAll(it) }
                }
            }
        }
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(view, savedInstanceState)
        // requireView() throws if the view has not been created yet.
        requireView().findViewById<TitleBar>(ViewIds.titleBar).tvTitle.text =
            getString(R.string.notPickup)
    }

    override fun startNewPage(position: Int) {
    }
}
