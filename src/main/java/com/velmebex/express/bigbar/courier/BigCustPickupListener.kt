/*
 * Handles the two per-row actions that the BigCustAdpter list raises for the fragment's parcels:
 * changing a weight and printing a label. Both look up the parcel in fragment.parcels by the row
 * position. changeWeight packs the parcel and its pickup settings into arguments and opens the
 * weight screen for a result. printOrder asks for confirmation, stores a print action on the
 * fragment and runs it inside the fragment's lifecycle scope. A successful print marks the parcel
 * as printed and refreshes the list adapter.
 */
package com.velmebex.express.bigbar.courier

import android.os.Bundle
import android.widget.ListView
import androidx.lifecycle.lifecycleScope
import com.velmebex.express.bigbar.adapter.BigCustAdpter
import com.velmebex.express.courier.R
import com.velmebex.express.pickup.PickupActivity
import com.velmebex.express.print.PrintActionImpl
import com.velmebex.express.task.data.ParcelData
import com.velmebex.express.task.data.WeightData
import com.velmebex.express.weight.CourierChangeWeightFragment
import com.velmebex.widget.dialog.HintDialog

class BigCustPickupListener(private val fragment: BigCustPickupFragment) : BigCustAdpter.ChangeWeightListener {

    override fun changeWeight(position: Int) {
        val weightFragment = CourierChangeWeightFragment()
        val bundle = Bundle()
        val parcel = fragment.parcels[position]
        bundle.putInt("typeDataId", parcel.article_category)
        // The displayed weight and the stored height, width and length seed the weight screen, so
        // it opens with the parcel's current values.
        bundle.putSerializable("weightData", WeightData(parcel.exhibition_weight, parcel.store_height, parcel.store_width, parcel.store_length))
        bundle.putInt("position", position)
        bundle.putSerializable("parcel", parcel)
        bundle.putString("pno", parcel.pno)
        bundle.putString("client_id", parcel.client_id)
        // Falls back to 0 when the host activity is not a PickupActivity or when the pickup detail
        // or profile is null.
        bundle.putInt("priceStyle", (fragment.activity as? PickupActivity)?.mPickupDetail?.profile_info?.weighing_category ?: 0)

        weightFragment.arguments = bundle
        // The result returns under request code 403, and the calling fragment stays visible
        // underneath the weight screen.
        fragment.extraTransaction().startForResultDontHideSelf(weightFragment, 403)
    }

    override fun printOrder(position: Int) {
        val hintDialog = HintDialog(fragment.requireActivity())
        // The prompt asks about printing again when the parcel's printed flag is already set.
        hintDialog.setMessage(fragment.resources.getString(if (fragment.parcels[position].printed) R.string.confirm_print_again else R.string.confirm_print))
        hintDialog.setListener(object : HintDialog.ButtonClickListener {
            // Only the left button starts printing, and the parcel is read again by position at
            // the time of the click.
            override fun leftClick() {
                val data = fragment.parcels[position]
                // The action is stored on the fragment first, and the coroutine below reads it
                // back from that field.
                fragment.mPrintAction = object : PrintActionImpl(fragment, data) {
                    override suspend fun afterPrint(data: ParcelData, result: Boolean) {
                        // The base handling runs before the printed flag is set, and the flag is
                        // set only when the result is true.
                        super.afterPrint(data, result)
                        if (result) {
                            data.printed = true
                            // Refresh the list so the parcel shows as printed
                            (this@BigCustPickupListener.fragment.view?.findViewById<ListView>(R.id.lv_pickup)?.adapter as? BigCustAdpter)?.updateAll(this@BigCustPickupListener.fragment.parcels)
                        }
                    }
                }
                // launchWhenCreated waits until the fragment is at least CREATED before the print
                // starts.
                fragment.lifecycleScope.launchWhenCreated {
                    fragment.mPrintAction?.printWrapper()
                }
            }

            override fun rightClick() {
            }
        })
        hintDialog.show()
    }

}
