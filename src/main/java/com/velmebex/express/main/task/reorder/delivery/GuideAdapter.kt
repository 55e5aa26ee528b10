/*
 * Binds the rows of a guide list that reuses the reorder row's badge drawables, showing each
 * item's district and address under a 1-based position number.
 */
package com.velmebex.express.main.task.reorder.delivery

import android.widget.TextView
import com.velmebex.express.courier.R
import com.velmebex.express.weight.adapter.BaseItemAdapter
import com.velmebex.express.weight.adapter.BaseViewHolder

class GuideAdapter : BaseItemAdapter<GuideItem>(R.layout.item_delivery_task_reorder_guide) {
    override fun fillData(holder: BaseViewHolder, position: Int, data: GuideItem) {
        holder.itemView.findViewById<TextView>(R.id.item_delivery_task_reorder_guide_no).apply {
            // The number comes from the position, not from GuideItem.no.
            text = (position + 1).toString()
            // position % 4 == 3 highlights positions 3, 7 and 11, shown as 4, 8 and 12; every
            // other row gets the plain badge.
            if (position % 4 == 3) {
                setBackgroundResource(R.drawable.shape_conner_color_ff01)
                setTextColor(holder.itemView.resources.getColor(R.color.white))
            } else {
                setBackgroundResource(R.drawable.shape_conner_color_ffd1)
                setTextColor(holder.itemView.resources.getColor(R.color.black))
            }
        }
        holder.itemView.findViewById<TextView>(R.id.item_delivery_task_reorder_guide_district).apply {
            text = data.district
        }
        holder.itemView.findViewById<TextView>(R.id.item_delivery_task_reorder_guide_address).apply {
            text = data.address
        }
    }
}
