/*
 * Fills item_parcel_funds rows of a ListView with the parcel number, the courier and store keeper
 * weights, and a total amount. changeData replaces the shown list with a copy of the given one and
 * refreshes the view. getView reuses recycled rows through a ViewHolder kept in the row tag.
 */
package com.velmebex.express.funds.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.velmebex.express.courier.R
import com.velmebex.express.parcel.data.DetailParcelData
import com.velmebex.express.util.ParcelTextFormatter

class FundsParcelListAdapter(val mContext:Context):BaseAdapter(){
    private val mDatas = ArrayList<DetailParcelData>()
    fun changeData(data:ArrayList<DetailParcelData>){
        mDatas.clear()
        mDatas.addAll(data)
        notifyDataSetChanged()
    }
    override fun getCount(): Int {
       return mDatas.size
    }

    override fun getItem(position: Int): Any {
       return mDatas[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var itemView = convertView
        val holder:ViewHolder
        // Only a freshly inflated row gets a new holder; a recycled row reuses the holder stored
        // in its tag.
        if(itemView == null){
            itemView = View.inflate(mContext,R.layout.item_parcel_funds, null)
            holder = ViewHolder(itemView)
            itemView.tag = holder
        }else{
            holder = itemView.tag as ViewHolder
        }
        holder.initData(mDatas[position])
        return itemView!!
    }
    inner class ViewHolder(val itemView:View){
        /**
         * The store keeper weight falls back to 0 when null. The amount shows store_total_amount
         * when it is above 0 and total_amount otherwise: with store_total_amount 0 and
         * total_amount 150, the row shows 150 formatted as money.
         */
        fun initData(data:DetailParcelData){
            (itemView.findViewById(R.id.tv_pickup_orderid) as TextView).text = data.pno
            (itemView.findViewById(R.id.initial_weight) as TextView).text = ParcelTextFormatter.getWeightText(data.courier_weight,true)
            (itemView.findViewById(R.id.after_weight) as TextView).text = ParcelTextFormatter.getWeightText(data.store_keeper_weight?:0)
            (itemView.findViewById(R.id.pick_totoal) as TextView)
                    .text = ParcelTextFormatter.getMoneyText(if(data.store_total_amount > 0) data.store_total_amount else data.total_amount)

        }
    }
}
