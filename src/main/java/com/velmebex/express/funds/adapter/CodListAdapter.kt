/*
 * Shows parcels in a ListView as item_cod rows holding each parcel's pno and its cod_amount
 * formatted as money. changeDatas swaps in a copy of the given list and triggers a redraw. getView
 * reuses recycled rows through the ViewHolder kept in each row's tag.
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

class CodListAdapter(val mContext:Context):BaseAdapter(){
    private val mCodList:ArrayList<DetailParcelData>  = ArrayList()
    //改变数据
    fun changeDatas(arrayList:ArrayList<DetailParcelData>){
        // Clearing before adding makes this a full replacement rather than an append.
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
        val itemView:View
        val holder:ViewHolder
        if(convertView == null){
            itemView = View.inflate(mContext,R.layout.item_cod,null)
            holder = ViewHolder(itemView)
            itemView.tag = holder
        }else{
            // A recycled row already carries the holder set when it was inflated, so the cast to
            // ViewHolder holds for rows made by this adapter.
            itemView = convertView
            holder = convertView.tag as ViewHolder
        }
        holder.initData(mCodList[position])
        return itemView
    }

    class ViewHolder(val mItemView:View){
        fun initData(data:DetailParcelData){
            mItemView.findViewById<TextView>(R.id.tv_orderid).text=data.pno
            mItemView.findViewById<TextView>(R.id.tv_money).text= ParcelTextFormatter.getMoneyText(data.cod_amount)
        }
    }
}
