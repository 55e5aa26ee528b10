/*
 * Binds arrival records into rows of the item_arrival layout through BaseItemAdapter's fillData
 * hook. Each row shows a parcel number and the previous store's name. A tap on a row is reported
 * through the callback set with setItemClick.
 */
package com.velmebex.express.bigbar.adapter

import android.view.View
import android.widget.TextView
import com.velmebex.express.courier.R
import com.velmebex.express.parcel.data.ArrivalWarehouseData
import com.velmebex.express.weight.adapter.BaseItemAdapter
import com.velmebex.express.weight.adapter.BaseViewHolder

class NewArrivalScanAdapter : BaseItemAdapter<ArrivalWarehouseData>(itemLayoutId = R.layout.item_arrival) {

    private var removeClickCallback: ((ArrivalWarehouseData) -> Unit)? = null
    /**
     * Receives the tapped record together with the position it was bound at.
     */
    private var itemClickCallback: ((ArrivalWarehouseData, Int) -> Unit)? = null
    private var refreshCallback: ((ArrivalWarehouseData) -> Unit)? = null

    fun setItemClick(listener: ((ArrivalWarehouseData, Int) -> Unit)?) {
        itemClickCallback = listener
    }

    fun setRefesh(listener: ((ArrivalWarehouseData) -> Unit)?) {
        refreshCallback = listener
    }

    fun setRemoveClick(listener: ((ArrivalWarehouseData) -> Unit)?) {
        removeClickCallback = listener
    }


    override fun fillData(holder: BaseViewHolder, position: Int, data: ArrivalWarehouseData) {
        // Prefers recent_pno and falls back to pack_no when recent_pno is null or empty.
        holder.findView<TextView>(R.id.columnOne).text = if (data.recent_pno.isNullOrEmpty()) {
            data.pack_no
        } else {
            data.recent_pno
        }
        holder.findView<TextView>(R.id.columnOne).setTextColor(holder.itemView.resources.getColor(R.color.color_169b))

        holder.findView<TextView>(R.id.columnThree).text = data.previous_store_name

        // INVISIBLE hides the not-found marker but keeps its space, so the columns stay aligned.
        holder.findView<TextView>(R.id._not_find_parcel).visibility = View.INVISIBLE


        holder.itemView.setOnClickListener {

            itemClickCallback?.invoke(data, position)

        }




    }

    companion object {
        const val weightLimit = 10800
    }

}
