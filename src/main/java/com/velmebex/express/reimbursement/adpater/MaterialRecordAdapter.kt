/*
 * Feeds a ListView-style widget with material sale records, showing time, count and amount in each
 * row. changeData copies the given records into a private list and notifies. getView inflates a
 * row only when no convertView is offered, and it keeps the row's ViewHolder in the view tag so
 * that recycled rows can be bound again.
 */
package com.velmebex.express.reimbursement.adpater

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.velmebex.express.courier.R
import com.velmebex.express.funds.data.MaterialSellDetail
import com.velmebex.express.util.DateTimeUtils
import com.velmebex.express.util.ParcelTextFormatter
import com.velmebex.ids.R as ViewIds

/**
 * description 物料记录适配器
 */
class MaterialRecordAdapter : BaseAdapter() {
    /**
     * Entries are copied in by changeData. Later changes to the caller's list have no effect until
     * changeData is called again.
     */
    private val mSellMaterialList = ArrayList<MaterialSellDetail>()

    fun changeData(sellList: ArrayList<MaterialSellDetail>) {
        mSellMaterialList.clear()
        mSellMaterialList.addAll(sellList)
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return mSellMaterialList.size
    }

    override fun getItem(position: Int): Any {
        return mSellMaterialList[position]
    }

    /**
     * The id is just the position, so ids do not stay with a record across changeData calls.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val holder: ViewHolder
        val view: View
        // parent must be non-null when a new row is inflated. A reused view is cast from its tag,
        // which works because every row made here stores a ViewHolder there.
        if (convertView == null) {
            view = LayoutInflater.from(parent!!.context).inflate(R.layout.item_material_record, parent, false)
            holder = ViewHolder(view)
            view.setTag(holder)
        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }
        val itemData = mSellMaterialList[position]
        holder.initView(itemData)
        return view
    }

    class ViewHolder(val itemView: View) {

        /**
         * Only the root view is kept, so each bind looks the three TextViews up again. created_at
         * is parsed to Long before it is formatted as a date.
         */
        fun initView(itemData: MaterialSellDetail) {
            itemView.findViewById<TextView>(ViewIds.id.materialTime).text = DateTimeUtils.getStandardDate(
                    itemData.created_at.toLong())
            itemView.findViewById<TextView>(ViewIds.id.materialNumber).text = itemData.total_number.toString()
            itemView.findViewById<TextView>(ViewIds.id.materialTotalMoney).text = ParcelTextFormatter.getMoneyText(itemData.total_amount)
        }
    }

}
