/*
 * Binds MaterialData rows into a size choice list where each row shows a packing image chosen by
 * materialId, the size text and a checkbox mirroring data.isChecked. Taps on the row and on its
 * checkbox both go through SizeItemClickListener. That listener records the position in
 * checkPosition, flags the data as checked, calls the external item listener and schedules a full
 * rebind. The checkbox never toggles itself, so what it shows always comes from the data on the
 * next bind.
 */
package com.velmebex.express.weight.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.velmebex.express.courier.R
import com.velmebex.express.static_resource_lib.MaterialData

class SizeDialogAdapter : BaseItemAdapter<MaterialData>(R.layout.size_dialog_item) {

    /**
     * Last position marked checked by a bind or a click; -1 until any item is checked.
     */
    var checkPosition = -1

    @SuppressLint("ClickableViewAccessibility")
    override fun fillData(holder: BaseViewHolder, position: Int, data: MaterialData) {
        if(holder is SizeDialogViewHolder){
            val view = holder.findView(R.id.image) as ImageView

            // Ids 0 to 19 map to fixed drawables; any other id, including negatives, shows the
            // default image.
            val id = when(data.materialId){
                0 -> R.drawable.packing0
                1 -> R.drawable.packing1
                2 -> R.drawable.packing2
                3 -> R.drawable.packing3
                4 -> R.drawable.packing4
                5 -> R.drawable.packing5
                6 -> R.drawable.packing6
                7 -> R.drawable.packing7
                8 -> R.drawable.fruits_s_plus
                9 -> R.drawable.fruits_m
                10 -> R.drawable.fruits_m_plus
                11 -> R.drawable.fruits_l_plus
                12 -> R.drawable.suliaodai_a3
                13 -> R.drawable.suliaodai_a4
                14 -> R.drawable.packing8
                15 -> R.drawable.packing9
                16 -> R.drawable.packing10
                17 -> R.drawable.packing11
                18 -> R.drawable.packing12
                19 -> R.drawable.packing13
                else -> R.drawable.morenbaocai
            }


            view.setImageResource(id)
            val box = holder.findView(R.id.checkbox) as CheckBox
            box.setTag(position)
            (holder.findView(R.id.checkbox) as CheckBox).isChecked = data.isChecked
            // Only ever set here, never reset: if no bound item is checked, the previous value
            // stays.
            if (data.isChecked) {
                checkPosition = position
            }
            (holder.findView(R.id.size) as TextView).text=data.materialSize
            holder.itemView.setOnClickListener(SizeItemClickListener(box,this,holder,position,data))
            // touches on the checkbox are forwarded to the whole item
            box.setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_UP) holder.itemView.performClick()
                // Returning true consumes every touch event, so the CheckBox never changes its own
                // checked state.
                true
            }

        }


    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.size_dialog_item,parent,false)
        return SizeDialogViewHolder(view)
    }

    class SizeItemClickListener(
        private val box: CheckBox,
        private val adapter: SizeDialogAdapter,
        private val holder: BaseViewHolder,
        private val position: Int,
        private val data: MaterialData
    ) : View.OnClickListener{
        override fun onClick(view: View?) {
            adapter.checkPosition = position
            data.isChecked=true
            // The rebind is posted rather than run inline so the list refreshes after this click
            // finishes dispatching; the outer listener below runs before it.
            box.postDelayed(object:Runnable{
                override fun run() {
                    adapter.notifyDataSetChanged()
                }
            },1)
            adapter.mOnItemClickListener?.onItemClick(data,position)
        }
    }
    private class SizeDialogViewHolder(itemView: View) : BaseViewHolder(itemView) {

    }
}
