/*
 * Binds OutReturnData rows into the three-column item_three layout of a list view. The adapter
 * keeps its own copy of the rows, filled in the constructor and replaced wholesale by changeDatas,
 * which then tells the view to redraw.
 */
package com.velmebex.express.bigbar.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.velmebex.express.courier.R
import com.velmebex.express.parcel.data.OutReturnData
import kotlinx.android.synthetic.main.item_three.view.*

class OutReturnAdapter(
    context: Context,
    data: ArrayList<OutReturnData>
) : BaseAdapter() {
    val mDatas = ArrayList<OutReturnData>()
    val mContext: Context = context

    init {
        mDatas.addAll(data)
    }

    fun changeDatas(data: ArrayList<OutReturnData>) {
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

    // Column one shows recent_pno, or pack_no when recent_pno is null or empty. Column two is
    // filled in but always hidden.
    override fun getView(position: Int, view: View?, parent: ViewGroup?): View = (view
        ?: View.inflate(mContext, R.layout.item_three, null)).also { t ->
        t.columnOne.text =
            mDatas[position].recent_pno.takeUnless { it.isNullOrEmpty() } ?: mDatas[position].pack_no
        t.columnTwo.text = mDatas[position].express_category_text
        t.columnTwo.visibility = View.GONE
        // A short name "A1" and a name "Hub" give "A1(Hub)". An empty short name gives "(Hub)".
        t.columnThree.text =
            (mDatas[position].next_store_short_name.takeUnless { it.isNullOrEmpty() }
                ?: "") + "(" + mDatas[position].next_store_name + ")"
    }
}
