/*
 * Lists ParcelNumberDst entries in item_pack rows, each showing pno and dst. Taps on a row's
 * number or its remove button go to a PackListener as the row position. Rows are replaced
 * wholesale through updateData. A ViewHolder kept in the view's tag restyles the texts and
 * background on each bind, and getView then overrides that background according to isFromMachine.
 */
package com.velmebex.express.bigbar.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.velmebex.express.courier.R
import com.velmebex.express.parcel.data.ParcelNumberDst
import kotlinx.android.synthetic.main.item_pack.view.*

class PackAdapter : BaseAdapter() {
    // Only updateData changes this list, so positions given to the listener index the last list
    // passed in.
    private val items = ArrayList<ParcelNumberDst>()
    private var mListener: PackListener? = null

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): Any {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(
        position: Int,
        convertView: View?,
        parent: ViewGroup?
    ): View {
        val itemView: View
        val holder: ViewHolder
        // Inflates against parent with attachToRoot false, so the row gets the parent's layout
        // params without being added to it. The holder is stored in the tag so recycled views can
        // reuse it.
        if (convertView == null) {
            itemView = LayoutInflater.from(parent!!.context)
                .inflate(R.layout.item_pack, parent, false)
            holder = ViewHolder(itemView)
            itemView.tag = holder
        } else {
            itemView = convertView
            holder = convertView.tag as ViewHolder
        }

        holder.initData(items[position], position)
        // The listeners are set again on every bind, replacing those of a recycled view, so the
        // position they report is the row's current one.
        itemView.pno.setOnClickListener {
            mListener?.toDetailPage(position)
        }

        itemView.remove.setOnClickListener {
            mListener?.removeData(position)
        }
        // This runs after initData, so this color replaces the position-based background set
        // there.
        if (items[position].isFromMachine) {
            itemView.setBackgroundColor(itemView.context.resources.getColor(com.velmebex.express.update.R.color.color_f294))
        } else {
            itemView.setBackgroundColor(itemView.context.resources.getColor(com.velmebex.express.update.R.color.f4f7fA))
        }
        return itemView
    }

    fun setListener(listener: PackListener) {
        mListener = listener
    }

    fun updateData(list: ArrayList<ParcelNumberDst>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }


    // initData colors both texts by data.exception and picks a background by whether the row is
    // the first one.
    class ViewHolder(val itemView: View) {
        fun initData(data: ParcelNumberDst, position: Int) {
            itemView.pno.text = data.pno
            itemView.dst.text = data.dst
            itemView.pno.setTextColor(
                if (data.exception)
                    itemView.context.resources.getColor(com.velmebex.express.update.R.color.color_ff00)
                else
                    itemView.context.resources.getColor(com.velmebex.express.update.R.color.color_3130)
            )
            itemView.dst.setTextColor(
                if (data.exception)
                    itemView.context.resources.getColor(com.velmebex.express.update.R.color.color_ff00)
                else
                    itemView.context.resources.getColor(com.velmebex.express.update.R.color.color_3130)
            )
            itemView.setBackgroundResource(
                if (position == 0) {
                    com.velmebex.express.update.R.color.color_c3e0
                } else {
                    com.velmebex.express.update.R.color.color_f0f0
                }
            )
        }
    }

    interface PackListener {
        fun toDetailPage(position: Int)
        fun removeData(position: Int)
    }
}
