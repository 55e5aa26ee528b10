/*
 * Backs a list of material sale lines, each showing category text, unit price, quantity and total
 * amount. changeData copies the given entries and tells the list to redraw. getView reuses a
 * recycled row when one is passed in and finds its holder through the view's tag, otherwise
 * inflating a new row and storing a holder there, and then fills it from the entry at position.
 */
package com.velmebex.express.funds.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.velmebex.express.courier.R
import com.velmebex.express.funds.data.MaterialInfoDetail
import com.velmebex.express.util.ParcelTextFormatter
import com.velmebex.ids.R as ViewIds
import java.util.ArrayList

class MaterialOrderDetailAdapter : BaseAdapter() {
    private val mSellMaterialList = arrayListOf<MaterialInfoDetail>()

    fun changeData(sellList: ArrayList<MaterialInfoDetail>) {
        mSellMaterialList.clear()
        mSellMaterialList.addAll(sellList)
        notifyDataSetChanged()
    }

    override fun getCount(): Int = mSellMaterialList.size

    override fun getItem(position: Int): Any = mSellMaterialList[position]

    /**
     * The id is just the position, so ids follow rows, not entries, across changeData.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val holder: ViewHolder
        var item = convertView

        // A new row is built only when there is nothing to recycle, and this path requires a
        // non-null parent.
        if (item == null) {
            item = LayoutInflater.from(parent!!.context)
                .inflate(R.layout.item_materail_detail, parent, false)
            holder = ViewHolder(item!!)
            item.tag = holder
        } else {
            // A recycled view is expected to carry the holder stored when it was first inflated
            // here.
            holder = item.tag as ViewHolder
        }

        holder.initView(mSellMaterialList[position])

        return item
    }

    class ViewHolder(val itemView: View) {

        /**
         * The views are looked up again on each bind; prices go through the money formatter, while
         * the quantity is shown as a plain number.
         */
        fun initView(itemData: MaterialInfoDetail) {
            itemView.findViewById<TextView>(ViewIds.id.material).text = itemData.material_category_text
            itemView.findViewById<TextView>(ViewIds.id.materialPrice).text =
                ParcelTextFormatter.getMoneyText(itemData.price)
            itemView.findViewById<TextView>(ViewIds.id.materialNumber).text = itemData.number.toString()
            itemView.findViewById<TextView>(ViewIds.id.materialTotalMoney).text =
                ParcelTextFormatter.getMoneyText(itemData.total_amount)
        }
    }
}
