/*
 * Shows the detail entries of one sale record. It reads the serialized list stored under
 * DETAIL_LIST, binds it to the list view through MaterialOrderDetailAdapter, and wires the title
 * bar's back button to the activity's back handling.
 */
package com.velmebex.express.funds

import android.os.Bundle
import android.view.View
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.courier.R
import com.velmebex.express.funds.adapter.MaterialOrderDetailAdapter
import com.velmebex.express.funds.data.MaterialInfoDetail
import kotlinx.android.synthetic.main.fragment_sell_detail.*

class SellOrderDetailFragment : LoggingFragment(){
    companion object{
        /**
         * This is the argument key that MaterialSellListFragment uses when it stores the selected
         * record's detail_dtos.
         */
        const val DETAIL_LIST = "detailList"
    }
    override fun getLayoutRes(): Int = R.layout.fragment_sell_detail

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        val list = arguments?.getSerializable(DETAIL_LIST) as ArrayList<MaterialInfoDetail>
        list?.let {
            val adapter = MaterialOrderDetailAdapter()
            detailList.adapter = adapter
            adapter.changeData(it)
        }
        titleBar.back.setOnClickListener {
            _mActivity.onBackPressed()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
