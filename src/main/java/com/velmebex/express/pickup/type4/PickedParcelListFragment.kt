/*
 * Shows the parcels a type-four pickup has already collected, opens a parcel's detail screen and
 * fetches print data. Rows come from collected_parcels on the hosting PickupActivity. A tapped
 * position indexes that same list, so row order and the index must stay in step. toGetPrintData
 * shows a blocking dialog, requests print info for the task id and stores the result in
 * mPrintReturnData. It then hands off to checkLinkAndBlueIsOpen.
 */
package com.velmebex.express.pickup.type4

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.courier.R
import com.velmebex.express.pickup.PickupActivity
import com.velmebex.express.pickup.type4.pickup.PickupParcelDetailFragment
import com.velmebex.express.task.TypeFourService
import com.velmebex.express.task.data.TypeFourParcelListData
import com.velmebex.express.courier.R.id as ViewIds
import com.velmebex.widget.dialog.LoadingDialog
import com.velmebex.widget.titlebar.TitleBar
import java.io.Serializable
import retrofit2.Retrofit

class PickedParcelListFragment : BaseTypeFourParcelFragment() {
    /**
     * Maps collected_parcels one-to-one and in order, so row n is collected_parcels[n]. Missing
     * host, detail or list gives an empty list.
     */
    override val parcelList: ArrayList<TypeFourParcelListData> get() {
        return arrayListOf<TypeFourParcelListData>().apply {
            (_mActivity as? PickupActivity)?.apply {
                mTypeFourPickDetail?.apply {
                    collected_parcels?.map { parcel ->
                        TypeFourParcelListData(
                            parcel.pno,
                            parcel.dst_phone,
                            parcel.dst_postal_code
                        )
                    }?.let { addAll(it) }
                }
            }
        }
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(view, savedInstanceState)
        requireView().findViewById<TitleBar>(ViewIds.titleBar).tvTitle.text =
            getString(R.string.areadlyPickup)
        (_mActivity as? PickupActivity)?.apply {
            mTypeFourPickDetail?.apply {
                requireView().findViewById<TextView>(ViewIds.printReturn)
                    .apply {
                        // The printReturn view shows only when the detail's state is exactly 2.
                        // Any other state hides it.
                        visibility = if (state == 2) View.VISIBLE else View.GONE
                    }
            }
        }
    }

    override fun startNewPage(position: Int) {
        // For example, tapping row 2 sends collected_parcels[2] as "parcelInfo" with "position" 2.
        // The !! throws if the detail is null when a row is tapped.
        PickupParcelDetailFragment().apply {
            arguments = Bundle().apply {
                putSerializable(
                    "parcelInfo",
                    (this@PickedParcelListFragment._mActivity as PickupActivity).mTypeFourPickDetail!!.collected_parcels[position] as Serializable
                )
                putInt("position", position)
            }
        }.also { pickupParcelDetailFragment ->
            startForResult(pickupParcelDetailFragment, 32)
        }
    }

    override fun toGetPrintData() {
        (_mActivity as? PickupActivity)?.apply {
            mTypeFourPickDetail?.apply {
                // With no detail or a null id nothing is shown and no request is sent.
                id?.also { id ->
                    LoadingDialog(_mActivity).apply {
                        // The dialog cannot be cancelled, so it stays up until the request
                        // finishes and it is dismissed below.
                        setCancelable(false)
                    }.apply {
                        show()
                    }.also { loadingDialog ->
                        this@PickedParcelListFragment.lifecycleScope.launchWhenCreated {
                            // A new Retrofit instance is built per call on the shared OkHttp
                            // client, with a Gson converter and the base URL from fetchCallUrl().
                            Retrofit.Builder()
                                .client(OKHttpWrapper.getClientInstance())
                                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                                .baseUrl(fetchCallUrl())
                                .build()
                                .create(TypeFourService::class.java)
                                .getTypeFourPrintInfo(id)
                                .awaitFlashResponse()
                                .apply {
                                    // The dialog is dismissed before the result is checked, so it
                                    // closes for a failing response as well as a good one.
                                    loadingDialog.dismiss()
                                }.takeIf {
                                    // Only code 1 is accepted. A null response or any other code
                                    // leaves mPrintReturnData unchanged, with no message.
                                    it?.code == 1
                                }?.apply {
                                    data?.apply {
                                        // Stored first so checkLinkAndBlueIsOpen can read the new
                                        // print data. Null data skips both steps.
                                        this@PickedParcelListFragment.mPrintReturnData = this
                                        this@PickedParcelListFragment.checkLinkAndBlueIsOpen()
                                    }
                                }
                        }
                    }
                }
            }
        }
    }
}
