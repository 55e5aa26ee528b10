/*
 * Binds each inventory record to a list row by showing its parcel number and parcel state text in
 * the row's two text views.
 */
package com.velmebex.express.inventory

import android.widget.TextView
import com.velmebex.express.courier.R
import com.velmebex.express.weight.adapter.BaseItemAdapter
import com.velmebex.express.weight.adapter.BaseViewHolder

class InventoryAdapter(layoutId: Int) :
    BaseItemAdapter<InventoryData>(layoutId) {
    override fun fillData(holder: BaseViewHolder, position: Int, data: InventoryData) {
        holder.apply {
            findView<TextView>(R.id._pno).text = data.pno
            findView<TextView>(R.id._parcel_state).text = data.parcel_state_text
        }
    }
}
