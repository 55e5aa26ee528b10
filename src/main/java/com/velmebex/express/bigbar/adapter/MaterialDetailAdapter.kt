/*
 * Shows a list of material detail records as RecyclerView rows with name, count, price, size and a
 * picture chosen by category code. setData fills the adapter's own list, onCreateViewHolder
 * inflates one row layout, and onBindViewHolder reads the record at the row's position into that
 * row's views.
 */
package com.velmebex.express.bigbar.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.velmebex.express.courier.R
import com.velmebex.express.funds.data.MaterialInfoDetail
import com.velmebex.ids.R.id as ViewIds

class MaterialDetailAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The adapter owns this list, and setData copies entries into it, so later changes to the
     * caller's list itself don't reach the rows.
     */
    private val items: ArrayList<MaterialInfoDetail> = arrayListOf()

    override fun getItemCount(): Int = items.size

    /**
     * The cast holds because onCreateViewHolder is the only source of holders and always builds a
     * MaterialViewHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as MaterialViewHolder).apply {
            itemView.findViewById<TextView>(ViewIds.materialName).text = items[position].material_category_text
            itemView.findViewById<TextView>(ViewIds.materialNumber).text = items[position].number.toString()
            itemView.findViewById<TextView>(ViewIds.materialPrice).text = (items[position].price/100).toString()
            itemView.findViewById<TextView>(ViewIds.materialSize).text = items[position].material_category_size
            // Pick the packing picture for the material category
            when(items[position].material_category){
                // Codes 0 to 7 map directly to packing0 through packing7, so code 3 shows
                // packing3.
                0 -> itemView.findViewById<ImageView>(ViewIds.boxView).setImageResource(R.drawable.packing0)
                1 -> itemView.findViewById<ImageView>(ViewIds.boxView).setImageResource(R.drawable.packing1)
                2 -> itemView.findViewById<ImageView>(ViewIds.boxView).setImageResource(R.drawable.packing2)
                3 -> itemView.findViewById<ImageView>(ViewIds.boxView).setImageResource(R.drawable.packing3)
                4 -> itemView.findViewById<ImageView>(ViewIds.boxView).setImageResource(R.drawable.packing4)
                5 -> itemView.findViewById<ImageView>(ViewIds.boxView).setImageResource(R.drawable.packing5)
                6 -> itemView.findViewById<ImageView>(ViewIds.boxView).setImageResource(R.drawable.packing6)
                7 -> itemView.findViewById<ImageView>(ViewIds.boxView).setImageResource(R.drawable.packing7)
                // Codes 8 to 13 switch to other pictures, and any code outside 0 to 19 falls to
                // the default picture.
                8 -> itemView.findViewById<ImageView>(ViewIds.boxView).setImageResource(R.drawable.fruits_s_plus)
                9 -> itemView.findViewById<ImageView>(ViewIds.boxView).setImageResource(R.drawable.fruits_m)
                10 -> itemView.findViewById<ImageView>(ViewIds.boxView).setImageResource(R.drawable.fruits_m_plus)
                11 -> itemView.findViewById<ImageView>(ViewIds.boxView).setImageResource(R.drawable.fruits_l_plus)
                12 -> itemView.findViewById<ImageView>(ViewIds.boxView).setImageResource(R.drawable.suliaodai_a3)
                13 -> itemView.findViewById<ImageView>(ViewIds.boxView).setImageResource(R.drawable.suliaodai_a4)
                // Codes 14 to 19 resume the packing series at packing8, so code 14 shows packing8,
                // not packing14.
                14 -> itemView.findViewById<ImageView>(ViewIds.boxView).setImageResource(R.drawable.packing8)
                15 -> itemView.findViewById<ImageView>(ViewIds.boxView).setImageResource(R.drawable.packing9)
                16 -> itemView.findViewById<ImageView>(ViewIds.boxView).setImageResource(R.drawable.packing10)
                17 -> itemView.findViewById<ImageView>(ViewIds.boxView).setImageResource(R.drawable.packing11)
                18 -> itemView.findViewById<ImageView>(ViewIds.boxView).setImageResource(R.drawable.packing12)
                19 -> itemView.findViewById<ImageView>(ViewIds.boxView).setImageResource(R.drawable.packing13)
                else -> itemView.findViewById<ImageView>(ViewIds.boxView).setImageResource(R.drawable.morenbaocai)
            }
        }
    }

    /**
     * Inflating with attachToRoot false leaves attaching the row to RecyclerView, while still
     * applying the parent's layout parameters.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return MaterialViewHolder(
            LayoutInflater
                .from(parent.context)
                .inflate(R.layout.item_material_detail, parent, false)
        )
    }

    /**
     * Clears before copying, so the adapter shows only the new entries; an empty list empties the
     * adapter.
     */
    fun setData(materials: ArrayList<MaterialInfoDetail>){
        items.clear()
        items.addAll(materials)
    }

    /**
     * The holder keeps no view references, so each bind looks its views up again by id.
     */
    inner class MaterialViewHolder(itemView: View) :RecyclerView.ViewHolder(itemView){

    }
}
