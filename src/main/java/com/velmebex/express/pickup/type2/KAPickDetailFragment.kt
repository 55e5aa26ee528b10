/*
 * Runs the pickup detail screen for this task type and sends each pickup into
 * BigCustPickupFragment, started for REQUEST_CODE_FILL_ORDER. A pickup enters either from the
 * parcel action or from scan data in the fragment arguments. For the parcel action, the pickup
 * detail held by PickupActivity chooses the weighing category. Scan data is passed on as soon as
 * the view is ready. Whenever that page returns, the detail is fetched again, and opening the
 * pickup list also waits for a fetch.
 */
package com.velmebex.express.pickup.type2

import android.os.Bundle
import android.view.View
import com.velmebex.express.bigbar.courier.BigCustPickupFragment
import com.velmebex.express.courier.R
import com.velmebex.express.pickup.BasePickDetailFragment
import com.velmebex.express.pickup.PickupActivity
import com.velmebex.express.pickup.PickupListFragment
import com.velmebex.express.task.data.PickupReturnData
import com.velmebex.express.courier.R.id as ViewIds
import com.velmebex.widget.dialog.HintDialog
import com.velmebex.widget.tabview.TabView

class KAPickDetailFragment : BasePickDetailFragment() {


    /**
     * 弹出并且直接进入称重界面
     */
    private fun openWeighFragment(weighCategory: Int) {
        val fragment = BigCustPickupFragment()
        // The category is set as a property before the start; it comes from the pickup detail or
        // is the fixed 2 or 3 chosen in the dialog.
        fragment.weighCategory = weighCategory

        startForResult(fragment, REQUEST_CODE_FILL_ORDER)
    }

    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        // Any result code counts here, so backing out of the weighing page still reloads the
        // detail.
        if (requestCode == REQUEST_CODE_FILL_ORDER) {
            getPickDetail(false)
        }
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(view, savedInstanceState)

        // The unPickupNumber tab from the shared detail layout is hidden for this pickup type.
        val layout: TabView = requireView().findViewById(ViewIds.unPickupNumber)
        layout.visibility = View.GONE


        (getArguments()?.getSerializable("scan_pick_up_t2_data") as?PickupReturnData)?.let {
            // Scan data goes to a new BigCustPickupFragment under the same key, with no weighing
            // category set.
            openPickupWithData(it)
        }
    }
    override fun toDisplayPickupList() {


        // Nothing opens unless the activity is a PickupActivity that already holds a pickup
        // detail.
        if((_mActivity as? PickupActivity)?.mPickupDetail == null){
            return
        }
        // PickupListFragment is started from the callback given to getPickDetail, so it opens only
        // when that call runs the callback.
        getPickDetail(false){
            val fragment = PickupListFragment()
            startForResult(fragment, 1022)
        }
    }

    override fun toPickupParcel() {
        super.toPickupParcel()


        val mPickupDetail =(_mActivity as? PickupActivity)?.mPickupDetail
        val weighedEnabled =mPickupDetail?.weighed_shipping_enabled
        val weighingCategory = mPickupDetail?.parcel_weighing_category

        // Only the two fields are tested. Enabled true with a null category shows the dialog.
        // Enabled false with category 3 opens category 3. A null enabled value falls to else and
        // opens category 2, whatever the category.
        when {
            weighedEnabled == true && weighingCategory == null -> {
                // 如果揽件地址需要称重，并且无称重类型，就弹出询问框
                val hintDialog = HintDialog(_mActivity)
                // The left button, labelled on_site_weight, opens category 2; the right, labelled
                // not_weight, opens category 3.
                hintDialog.setListener(object : HintDialog.ButtonClickListener {
                    override fun leftClick() {
                        openWeighFragment(2)
                    }

                    override fun rightClick() {
                        openWeighFragment(3)
                    }

                })
                hintDialog.setMessage(getString(R.string.please_confirm_weight_sight))
                hintDialog.setButtonMessage(getString(R.string.on_site_weight), getString(R.string.not_weight))
                hintDialog.show()
            }
            weighedEnabled == true && weighingCategory != null -> {
                // 如果揽件地址需要称重，并且有称重类型，直接进入 称重 页面
                openWeighFragment(weighingCategory)
            }

            weighedEnabled == false && weighingCategory != null -> {
                // 如果揽件地址不需要称重，但有称重类型，直接进入 称重 页面
                openWeighFragment(weighingCategory!!)
            }
            weighedEnabled == false && weighingCategory == null -> {
                // 如果揽件地址不需要称重，并且无称重类型，按类型 2 进入 称重 页面
                openWeighFragment(2)
            }
            else -> {
                // 未设置是否称重
                openWeighFragment(2)
            }
        }
    }



    private  fun openPickupWithData(data:PickupReturnData){
        val fragment = BigCustPickupFragment()

        val bundle=Bundle()
        bundle.putSerializable("scan_pick_up_t2_data",data)
        fragment.setArguments(bundle)
        startForResult(fragment, REQUEST_CODE_FILL_ORDER)
    }






    fun toStopScan() {
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }
}
