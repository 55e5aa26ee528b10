/*
 * Shows the parcels already collected for the PickupActivity's current type-five task, as held in
 * its mTypeFivePickDetail. Each collected parcel becomes a list row, and tapping a row opens a
 * detail page for that parcel. The page returns a result, which makes the list reload. Print data
 * is fetched from TypeFiveService, cached in the base class and then passed to the base's
 * Bluetooth and printer checks.
 */
package com.velmebex.express.pickup.type5

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.ResponseData
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.courier.R
import com.velmebex.express.pickup.PickupActivity
import com.velmebex.express.pickup.type4.adapter.ParcelListAdapter
import com.velmebex.express.pickup.type5.pickup.TypeFiveParcelDetailFragment
import com.velmebex.express.task.TypeFiveService
import com.velmebex.express.task.data.TypeFivePrintInfo
import com.velmebex.express.task.data.TypeFourParcelListData
import com.velmebex.widget.dialog.LoadingDialog
import java.io.Serializable
import kotlinx.android.synthetic.main.fragment_type_five_parcel.*
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class TypeFivePickupListFragment : TypeFiveBaseListFragment() {

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(view, savedInstanceState)
        titleBar.tvTitle.text = getString(R.string.areadlyPickup)
        dstPhone.text = getString(R.string.orderId)
        (_mActivity as? PickupActivity)?.mTypeFivePickDetail?.let {
            // The print button shows only when the task state is 2. When the detail is absent, the
            // button keeps its visibility from the layout.
            printReturn.visibility = if (it.state == 2) View.VISIBLE else View.GONE
        }
    }

    /**
     * Builds a new list on every call. If there is no PickupActivity or detail, the list is empty.
     * Each row takes out_trade_no as a string, then pno and dst_postal_code.
     */
    override fun getParcelList(): ArrayList<TypeFourParcelListData> {
        return ArrayList<TypeFourParcelListData>().apply {
            (_mActivity as? PickupActivity)?.mTypeFivePickDetail?.collected_parcels?.map {
                TypeFourParcelListData(it.out_trade_no.toString(), it.pno, it.dst_postal_code)
            }?.let { addAll(it) }
        }
    }

    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        val adapter = typeFourParcelList.adapter as? ParcelListAdapter
        adapter?.setParcelList(getParcelList())
    }

    /**
     * This needs the host to be a PickupActivity with its detail loaded, because of the hard cast
     * and !!. With request code 32, the result comes back through onFragmentResult, which reloads
     * the list.
     */
    override fun startNewPage(position: Int) {
        val fragment = TypeFiveParcelDetailFragment()
        val bundle = Bundle()
        bundle.putSerializable(
            "parcelInfo",
            (_mActivity as PickupActivity).mTypeFivePickDetail!!.collected_parcels[position] as Serializable
        )
        bundle.putInt("position", position)
        fragment.arguments = bundle
        startForResult(fragment, 32)
    }

    override fun toGetPrintData() {
        // Without a task id it returns before any dialog is shown.
        val taskId = (_mActivity as? PickupActivity)?.mTypeFivePickDetail?.id ?: return
        val loadingDialog = LoadingDialog(_mActivity)
        loadingDialog.setCancelable(false)
        loadingDialog.show()
        // The coroutine is bound to this fragment's lifecycle and only runs while the fragment is
        // at least created.
        lifecycleScope.launchWhenCreated {
            val printCall: Call<ResponseData<TypeFivePrintInfo>> = Retrofit.Builder()
                .client(OKHttpWrapper.getClientInstance())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(fetchCallUrl())
                .build()
                .create(TypeFiveService::class.java)
                .printTypeFiveInfo(taskId.toString())
            val printReturnInfo = printCall.awaitFlashResponse()
            loadingDialog.dismiss()
            // Data is cached and the print check starts only when the code is 1 and the data is
            // non-null. In every other case the dialog just closes and mPrintReturnData stays
            // null, so the next tap fetches again.
            if (printReturnInfo != null && printReturnInfo.code == 1) {
                printReturnInfo.data?.let {
                    mPrintReturnData = it
                    checkLinkAndBlueIsOpen()
                }
            }
        }
    }

}
