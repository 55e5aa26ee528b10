/*
 * Shows a list of strings in a RecyclerView using the platform single-line row layout; the row
 * count comes from data's size and each bound row shows the entry at its position, so changes to
 * data appear only after the adapter is notified.
 */
package com.velmebex.backyard.attendance.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

class StringListAdapter(var data: ArrayList<String> = ArrayList()) : androidx.recyclerview.widget.RecyclerView.Adapter<StringListAdapter.StringViewHolder>() {

    override fun onBindViewHolder(
        holder: StringViewHolder, position: Int) {
        holder.tvItem.text = data[position]
    }

    override fun onCreateViewHolder(
        parent: ViewGroup, viewType: Int): StringViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false)
        return StringViewHolder(view)    }

    override fun getItemCount(): Int {
        return data.size
    }

    inner class StringViewHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(
            itemView) {
        /**
         * text1 is the TextView id inside simple_list_item_1.
         */
        val tvItem : TextView = itemView.findViewById(android.R.id.text1)
    }
}
