/*
 * Shows a list of BankBean entries as rows in an AdapterView, with each row's text set to the
 * bank's name. The adapter keeps its own list, filled once from the constructor argument, and
 * reuses recycled row views.
 */
package com.velmebex.express.gbpay

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.velmebex.express.task.data.BankBean
import com.velmebex.express.courier.R

class BankAdapter(data: List<BankBean>) : BaseAdapter() {

    /**
     * Holds a separate copy, so later changes to the caller's list are not shown here.
     */
    var mDataList: ArrayList<BankBean> = arrayListOf()

    init {
        mDataList.addAll(data)
    }

    override fun getCount(): Int {
        return mDataList.size
    }

    override fun getItem(position: Int): Any {
        return mDataList[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A null convertView is inflated from item_bank; that layout's root must be a TextView or
        // the cast fails.
        val view = convertView
            ?: View.inflate(parent!!.context, R.layout.item_bank, null)
        (view as TextView).text = mDataList[position].name

        return view
    }
}
