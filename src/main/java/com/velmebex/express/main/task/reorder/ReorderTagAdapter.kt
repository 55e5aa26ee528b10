/*
 * Adapts a list of arbitrary objects into tag TextViews for a FlowLayout, showing each item's
 * toString() text.
 */
package com.velmebex.express.main.task.reorder

import android.view.View
import android.widget.TextView

import com.velmebex.express.courier.R
import com.velmebex.widget.flowlayout.FlowLayout
import com.velmebex.widget.flowlayout.TagAdapter

class ReorderTagAdapter(private val view: View, private val list: List<Any>, data: MutableList<Any>) : TagAdapter<Any>(data) {

    override fun getView(parent: FlowLayout, position: Int, t: Any): View {
        // Inflated with a null root, so every call builds a new TextView from the tag layout.
        val textView = View.inflate(view.context, R.layout.item_task_reorder_tag, null) as TextView
        textView.text = t.toString()
        return textView
    }
}
