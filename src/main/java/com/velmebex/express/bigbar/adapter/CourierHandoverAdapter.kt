/*
 * Lists courier handover parcels in a three-column row: waybill number, express category text and
 * a shortened destination. The constructor copies the given list into `mDatas`, and `changeDatas`
 * replaces its contents and notifies the view. Each `getView` call reads only the handover at its
 * own position.
 */
package com.velmebex.express.bigbar.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.velmebex.express.courier.R
import com.velmebex.express.parcel.data.CourierHandover
import com.velmebex.express.util.ParcelTextFormatter
import com.velmebex.ids.R.id as ViewIds

/**
 * @Describe:快递员交接adapter
 */
class CourierHandoverAdapter(private val mContext: Context, data: ArrayList<CourierHandover>) : BaseAdapter() {
    private val mDatas: ArrayList<CourierHandover> = ArrayList()

    init {
        mDatas.addAll(data)
    }

    /**
     * Returns the adapter's own list, so changes through it skip `notifyDataSetChanged`.
     */
    fun getMDatas(): ArrayList<CourierHandover> {
        return mDatas
    }

    fun getMContext(): Context {
        return mContext
    }

    fun changeDatas(data: ArrayList<CourierHandover>) {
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
        var v = convertView
        if (v == null) {
            // Inflating with a null root means the layout's root layout params are not applied
            // against the list.
            v = View.inflate(mContext, R.layout.item_three, null)
        }
        //运单号
        var column = v!!.findViewById(ViewIds.columnOne) as TextView
        column.text = mDatas[position].recent_pno

        // 快件类型
        column = v.findViewById(ViewIds.columnTwo) as TextView
        column.text = mDatas[position].express_category_text

        // 目的地
        column = v.findViewById(ViewIds.columnThree) as TextView
        // District name and detail address are joined by `ParcelTextFormatter.getPartAddress` into
        // one column.
        column.text = ParcelTextFormatter.getPartAddress(mDatas[position].dst_district_name,
                mDatas[position].dst_detail_address)
        return v
    }
}
