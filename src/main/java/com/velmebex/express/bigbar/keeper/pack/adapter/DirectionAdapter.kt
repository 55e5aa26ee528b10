/*
 * Shows a fixed list of five direction entries as centred, framed text rows and passes the tapped
 * entry to the constructor callback. Rows are built in code rather than inflated from a layout, so
 * all row styling lives in onCreateViewHolder.
 */
package com.velmebex.express.bigbar.keeper.pack.adapter

import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.core.app.ExpressApplication
import com.velmebex.express.configuration.data.ConfigItem
import com.velmebex.express.courier.R

class DirectionAdapter(private val onItemListener: (data: ConfigItem) -> Unit) : RecyclerView.Adapter<DirectionAdapter.DirectionViewHolder>() {
    /**
     * This list is never changed after construction, so getItemCount always returns 5.
     */
    private val directions = arrayListOf<ConfigItem>(
            ConfigItem(1, "B"),
            ConfigItem(2, "C"),
            ConfigItem(3, "N"),
            ConfigItem(4, "NE"),
            ConfigItem(5, "S")
    )

    override fun getItemCount(): Int {
        return directions.size
    }

    override fun onBindViewHolder(holder: DirectionViewHolder, position: Int) {
        holder.mItemView.text = directions[position].text
        holder.mItemView.setOnClickListener {
            // The click lambda captures the position it was bound at. Since the list never
            // changes, that index still points at the entry that is shown.
            onItemListener.invoke(directions[position])
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DirectionViewHolder {
        val textView = TextView(parent.context)
        textView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        textView.gravity = Gravity.CENTER
        textView.background = parent.context.resources.getDrawable(R.drawable.bg_frame_white_corners)
        textView.setTextColor(parent.context.resources.getColor(com.velmebex.express.update.R.color.color_3130))
        // Uses the same value for all four sides. The pixel dimension comes back as a float and is
        // truncated by toInt.
        ExpressApplication.instance().resources.getDimension(com.velmebex.express.update.R.dimen.view_margin_padding_5).toInt().let {
        textView.setPadding(it, it, it, it)
        }

        return DirectionViewHolder(textView)
    }

    inner class DirectionViewHolder(val mItemView: TextView) : RecyclerView.ViewHolder(mItemView)

}
