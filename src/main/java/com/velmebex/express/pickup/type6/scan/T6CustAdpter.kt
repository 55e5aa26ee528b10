/*
 * List adapter for the parcel rows collected in this pickup type. It keeps its own list of
 * ParcelData, which updateAll replaces and updateOne prepends to, and it binds each row through a
 * ViewHolder stored in the recycled view's tag. Each row shows the recent parcel number and an
 * underlined weight and size line. Taps on the weight or on the detail control are forwarded to
 * the one ChangeWeightListener, if one is set, as the row position or its ParcelData.
 */
package com.velmebex.express.pickup.type6.scan

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.velmebex.core.app.ExpressApplication
import com.velmebex.express.courier.R
import com.velmebex.express.task.data.ParcelData
import com.velmebex.express.util.ParcelTextFormatter
import com.velmebex.express.courier.R.id as ViewIds
import org.jetbrains.anko.textColor

class T6CustAdpter(context: Context) : BaseAdapter() {

    val mContext: Context = context

    /**
     * Backing list in display order; the positions passed to getItem and to the listener are
     * indices into it.
     */
    val mDateList = ArrayList<ParcelData>()

    /**
     * Callbacks raised from row taps; changeWeight receives the index the row was bound with.
     */
    interface ChangeWeightListener {
        fun changeWeight(position: Int)
        fun delete(position: Int)
        fun toDetail(data: ParcelData)
    }

    var changeWeightListener: ChangeWeightListener? = null

    override fun getItem(position: Int): Any {
        return mDateList[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return mDateList.size
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val holder: ViewHolder

        // A row is inflated only when no recycled view is offered; the holder is kept in the tag
        // so reused rows skip the findViewById setup.
        if (convertView == null) {
            view = View.inflate(mContext, R.layout.item_t6_collection, null)
            holder = ViewHolder(view)
            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as ViewHolder
        }
        holder.initData(position)
        return view

    }

    fun setWeightChangeListener(changeListener: ChangeWeightListener) {
        changeWeightListener = changeListener
    }

    /**
     * Copies the items into mDateList, so later changes to the caller's list show only after
     * another updateAll.
     */
    fun updateAll(dataList: ArrayList<ParcelData>) {
        mDateList.clear()
        mDateList.addAll(dataList)
        notifyDataSetChanged()
    }

    /**
     * Inserts at index 0 so the newest parcel is listed first; every existing row's position
     * shifts up by one.
     */
    fun updateOne(data: ParcelData) {
        mDateList.add(0, data)
        notifyDataSetChanged()
    }


    inner class ViewHolder(private val itemView: View) {

        /**
         * Sets every view and click listener again on each call, because a recycled holder may
         * have last shown a different position.
         */
        fun initData(position: Int) {

            itemView.findViewById<TextView>(ViewIds.tv_weight).setOnClickListener {
                changeWeightListener?.changeWeight(position)
            }
            itemView.findViewById<TextView>(ViewIds.tv_pno).text =
                mDateList[position].recent_pno

            itemView.findViewById<TextView>(ViewIds.tv_weight).apply {
                // ORs the underline flag into the existing flags, so any other paint flags stay
                // set.
                paint.flags = paint.flags or Paint.UNDERLINE_TEXT_FLAG
            }
            val drawable =
                ExpressApplication.instance().resources.getDrawable(R.drawable.modify)
            val width = drawable.intrinsicWidth
            val height = drawable.intrinsicHeight
            // Scales the modify drawable to two thirds of its intrinsic size, e.g. 48x48 becomes
            // 32x32. setCompoundDrawables uses these explicit bounds as given.
            drawable.setBounds(0, 0, (width / 1.5).toInt(), (height / 1.5).toInt())
            itemView.findViewById<TextView>(ViewIds.tv_weight).setCompoundDrawables(
                null,
                null,
                drawable,
                null
            )
            itemView.findViewById<TextView>(ViewIds.tv_weight).textColor = Color.BLUE

            // Produces text such as "<weight>/30*20*10": the formatted weight, then the stored
            // length, width and height.
            itemView.findViewById<TextView>(ViewIds.tv_weight).text = ParcelTextFormatter.getWeightText(mDateList[position].exhibition_weight,true)+
             "/"+mDateList[position].store_length +
                    "*"+mDateList[position].store_width +
                    "*"+mDateList[position].store_height



            itemView.findViewById<TextView>(ViewIds._to_detail).setOnClickListener {
                //to detail
                changeWeightListener?.toDetail(mDateList[position])

            }


        }


    }


}
