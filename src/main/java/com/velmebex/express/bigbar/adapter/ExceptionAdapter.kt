/*
 * Shows each PackExceptionData as one centered TextView holding its current_pno, in an AbsListView
 * such as a ListView. The text color is picked from isPrintHint, and the list passed in is read
 * directly with no copy or refresh method of its own.
 */
package com.velmebex.express.bigbar.adapter

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.TextView
import com.velmebex.express.parcel.data.PackExceptionData
import org.jetbrains.anko.textColor

class ExceptionAdapter(val items: List<PackExceptionData>, val isPrintHint: Boolean) :
    BaseAdapter() {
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
        // A TextView is built only when there is no recycled view. Its color depends only on
        // isPrintHint, which is fixed per adapter, so reused views need no restyling. parent must
        // be non-null on this path.
        val itemView = convertView
            ?: TextView(parent!!.context).apply {
                gravity = Gravity.CENTER
                textColor =
                    parent!!.context.resources.getColor(
                        if (isPrintHint) {
                            com.velmebex.express.update.R.color.color_ff00
                        } else {
                            com.velmebex.express.update.R.color.color_3130
                        }
                    )
                // The height of 80 and the left padding of 20 are in pixels, not dp.
                layoutParams =
                    AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 80)
                setPadding(20, 0, 0, 0)
            }
        (itemView as TextView).text = items[position].current_pno
        return itemView
    }
}
