/*
 * Supplies a fixed list of 25 rows numbered 1 to 25, built in code as centred TextViews rather
 * than inflated from a layout. getView creates a TextView and a ViewHolder only when no recycled
 * view is offered. It stores the holder in the view's tag so that later calls can reuse it.
 */
package com.velmebex.express.pickup.adapter

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.velmebex.express.courier.R
import org.jetbrains.anko.matchParent

class WeightAdapter(private var context: Context) : BaseAdapter() {

    override fun getItem(position: Int): Any {
        // Items are 1-based: position 0 yields 1, matching the label set in getView.
        return position + 1
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val mView: View
        val holder: ViewHolder

        if (convertView == null) {
            val textView = TextView(context)
            textView.apply {
                width = matchParent
                // getDimension returns pixels as a float, which toInt truncates toward zero.
                height = this@WeightAdapter.context.resources.getDimension(R.dimen.pop_item_height).toInt()
                gravity = Gravity.CENTER
                textSize = 12f
                setBackgroundColor(this@WeightAdapter.context.resources.getColor(com.velmebex.express.update.R.color.color_ecec))
                setTextColor(this@WeightAdapter.context.resources.getColor(com.velmebex.express.update.R.color.color_666))
            }

            mView = textView
            holder = ViewHolder(textView)
            mView.tag = holder
        } else {
            mView = convertView
            holder = mView.tag as ViewHolder
        }

        holder.textView.text = "${position + 1}"
        return mView
    }

    override fun getCount(): Int {
        // The count is fixed and does not depend on any data, so the list always offers 25
        // choices.
        return 25
    }

    class ViewHolder(view: TextView) {
        var textView = view
    }
}
