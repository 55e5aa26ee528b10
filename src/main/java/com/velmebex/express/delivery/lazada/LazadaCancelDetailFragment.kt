/*
 * Shows a read-only detail screen for a cancelled pickup. The caller assigns cancelList and reason
 * before the view is built, then onViewPrepared fills a divided list with each parcel's pno, shows
 * the parcel count and the reason, and wires both the confirm and back buttons to pop the
 * fragment.
 */
package com.velmebex.express.delivery.lazada

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.courier.R
import com.velmebex.express.lazada.LazadaCancelData
import com.velmebex.express.weight.adapter.BaseItemAdapter
import com.velmebex.express.weight.adapter.BaseViewHolder
import kotlinx.android.synthetic.main.fragment_cancel_pickup_detail_list.*

class LazadaCancelDetailFragment : LoggingFragment() {
    override fun getLayoutRes(): Int =
        R.layout.fragment_cancel_pickup_detail_list

    // Must be assigned before the view is prepared, because the count line reads it through a
    // non-null assertion.
    var cancelList: List<LazadaCancelData>? = null

    var reason: String? = null

    override fun onViewPrepared(
        view: View?,
        savedInstanceState: Bundle?
    ) {
        val adapter = LazadaCancelParcelAdapter(R.layout.item_lazada_cancel_parcel_view_detail)
        adapter.addData(cancelList)
        _recy.adapter = adapter

        // Confirm reuses the back button's click handler, so both leave the screen through pop().
        _confirm.setOnClickListener {
            titleBar.back.performClick()
        }
        titleBar.back.setOnClickListener {
            pop()
        }

        // For example, three parcels give the number label followed by ":3".
        _num
            .also { it.text = getString(R.string.materialNumber) + ":" + cancelList!!.size }

        _reason
            .also { it.text = getString(R.string.reason) + ":" + reason }

        _recy
            .addItemDecoration(
                DividerItemDecoration(
                    _mActivity, DividerItemDecoration.VERTICAL
                )
            )
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    class LazadaCancelParcelAdapter(layoutId: Int) :
        BaseItemAdapter<LazadaCancelData>(layoutId) {

        override fun fillData(holder: BaseViewHolder, position: Int, data: LazadaCancelData) {

            holder.findView<TextView>(R.id._pno).setText(data.pno)

        }
    }
}
