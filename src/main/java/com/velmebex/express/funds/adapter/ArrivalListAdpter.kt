/*
 * Lists parcels in a ListView as item_cod rows, each showing the parcel's pno and its
 * store_parcel_amount formatted as money. changeDatas replaces the whole list and refreshes the
 * view. getView reuses recycled rows through the ViewHolder kept in each row's tag.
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

class ArrivalListAdpter(val mContext: Context):BaseAdapter(){
    val mCodList =ArrayList<DetailParcelData>()
    //改变数据
    fun changeDatas(arrayList:ArrayList<DetailParcelData>){
        // Entries are copied rather than the caller's list being kept, so later changes to that
        // list do not reach the adapter; an empty list clears every row.
        mCodList.clear()
        mCodList.addAll(arrayList)
        notifyDataSetChanged()
    }
    override fun getCount(): Int {
       return mCodList.size
    }

    override fun getItem(position: Int): Any {
        return mCodList[position]
    }

    override fun getItemId(position: Int): Long {
       return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var itemView = convertView
        val holder:ViewHolder
        // With no row to recycle, a new row is inflated and its holder is stored in the tag for
        // later reuse.
        if(itemView == null){
            itemView = View.inflate(mContext,R.layout.item_cod, null)
            holder =  ViewHolder(itemView)
            itemView.tag = holder
        }else{
            holder = itemView.tag as ViewHolder
        }
        holder.initData(mCodList[position])
        return itemView!!
    }

    class ViewHolder(val mItemView:View){
        fun initData(data:DetailParcelData){
            mItemView.findViewById<TextView>(R.id.tv_orderid).text = data.pno
            mItemView.findViewById<TextView>(R.id.tv_money).text = ParcelTextFormatter.getMoneyText(data.store_parcel_amount)
        }
    }
}
