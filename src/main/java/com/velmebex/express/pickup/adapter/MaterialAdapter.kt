/*
 * Shows packing materials as rows with name, size and price, backed by a list of MaterialData that
 * updateData replaces wholesale. Each view holder binds from the adapter's items by position. On a
 * tap it passes the tapped MaterialData and its position to the one registered listener.
 */
package com.velmebex.express.pickup.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.express.courier.R
import com.velmebex.express.static_resource_lib.MaterialData
import kotlinx.android.synthetic.main.item_material.view.*

class MaterialAdapter() : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var mOnItemClickListener: MaterialItemClickListener? = null

    var items = arrayListOf<MaterialData>()

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        with(holder as MaterialViewHolder) {
            initData(position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return MaterialViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_material, parent, false))
    }

    /**
     * 更新数据
     */
    fun updateData(datas: List<MaterialData>) {
        items.clear()
        items.addAll(datas)
        notifyDataSetChanged()
    }


    inner class MaterialViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val mItemView: View = itemView

        init {
            mItemView.setOnClickListener {
                // Taps on a row that has no adapter position, such as one being removed, are
                // ignored before items is indexed.
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                val material = items[adapterPosition]
                if (mOnItemClickListener != null) {
                    mOnItemClickListener!!.onItemClick(material, adapterPosition)
                }
            }
        }

        fun initData(position: Int) {
            val materialName = mItemView.tv_material_name
            materialName.text = items[position].materialText

            val tvSize = mItemView.materialSize
            tvSize.text = items[position].materialSize

            val tvPrice = mItemView.materialPrice
            // The price is shown divided by 100, so a stored 500 appears as 5; no currency sign or
            // other formatting is added.
            tvPrice.text = "${items[position].materialPrice / 100}"
        }
    }


    fun setOnItemClickListener(onItemClickListener: MaterialItemClickListener) {
        this.mOnItemClickListener = onItemClickListener
    }

    interface MaterialItemClickListener {
        /**
         * data is typed Any?, but the click handler above passes the MaterialData of the tapped
         * row.
         */
        fun onItemClick(data: Any?, position: Int)
    }
}
