/*
 * Builds each user profile row in code as a TextView 80 px tall with 20 px left padding. Its text
 * joins two fields with no separator between them. For customer type category 2, the row shows
 * client id then name; for any other or null category, it shows major mobile then the category
 * text.
 */
package com.velmebex.express.bigbar.adapter

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.TextView
import com.velmebex.express.task.data.UserProfile

/**
 * The given list is kept as is, not copied, so it must not change without the view being
 * refreshed.
 */
class UserProfileAdapter(val items: List<UserProfile>) : BaseAdapter() {

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): Any {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        // A recycled `convertView` is reused as a TextView; a new one is made only when it is
        // null.
        val tv = (convertView as TextView?) ?: TextView(parent!!.context).apply {
            gravity = Gravity.CENTER_VERTICAL
            layoutParams = AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, 80
            )
            setPadding(20, 0, 0, 0)
        }
        val customerTypeCategory = items[position].customer_type_category
        tv.text = StringBuilder().apply {
            // Example: category 2 with client id "C01" and name "Shop" gives "C01Shop"; category 1
            // gives mobile followed by category text.
            this.append(if (customerTypeCategory != null && customerTypeCategory == 2) {
                items[position].client_id
            } else {
                items[position].major_mobile
            })
            this.append(if (customerTypeCategory != null && customerTypeCategory == 2) {
                items[position].name
            } else {
                items[position].customer_type_category_text
            })
        }.toString()

        return tv
    }
}
