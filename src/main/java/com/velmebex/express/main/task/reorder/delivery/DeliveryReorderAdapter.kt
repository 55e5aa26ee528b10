/*
 * Backs a RecyclerView of delivery rows that the user can drag into a new order. While a row is
 * being dragged, the drag library calls onMoveItem, which moves the item inside the adapter's own
 * list. When the drag ends, onItemDragFinished stores each item's position in deliveryReorderIndex
 * and rebinds every row. A click on a row hands its bound item to the optional listener.
 */
package com.velmebex.express.main.task.reorder.delivery

import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.express.courier.R
import com.velmebex.express.task.data.DeliveryData
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder

class DeliveryReorderAdapter(private val listener: ((data: DeliveryData) -> Unit)? = null) : RecyclerView.Adapter<DeliveryReorderAdapter.DeliveryViewHolder>(),
    DraggableItemAdapter<DeliveryReorderAdapter.DeliveryViewHolder> {
    /**
     * Filled only by updateData; its order is the order the rows show and the order drags change.
     */
    private var items = arrayListOf<DeliveryData>()
    /**
     * Stable IDs taken from the item id let each row keep its identity while it moves.
     */
    override fun getItemId(position: Int): Long {
        return items[position].id.toLong()
    }

    init {
        setHasStableIds(true)
    }

    /**
     * Null sets no range limit, so a row can be dragged across the whole list.
     */
    override fun onGetItemDraggableRange(holder: DeliveryViewHolder, position: Int): ItemDraggableRange? {
        return null
    }

    override fun onCheckCanStartDrag(holder: DeliveryViewHolder, position: Int, x: Int, y: Int): Boolean {
        return true
    }

    override fun onCheckCanDrop(draggingPosition: Int, dropPosition: Int) = true

    override fun getItemCount(): Int = items.size


    override fun onItemDragStarted(position: Int) {
        notifyDataSetChanged()
    }

    /**
     * Renumbering happens whatever the result flag says. Moving the third item to the top gives it
     * index 0 and raises the indexes of the two items before it by one. The rebind then renews the
     * badge numbers and click targets, which onMoveItem leaves stale.
     */
    override fun onItemDragFinished(fromPosition: Int, toPosition: Int, result: Boolean) {
        items.forEachIndexed { index, deliveryData ->
            deliveryData.deliveryReorderIndex = index
        }
        notifyDataSetChanged()
    }

    /**
     * With [A, B, C], moving 0 to 2 first removes A, giving [B, C], then inserts it at 2, giving
     * [B, C, A].
     */
    override fun onMoveItem(fromPosition: Int, toPosition: Int) {
        if (fromPosition == toPosition) return
        val item = items.removeAt(fromPosition)
        items.add(toPosition, item)
    }


    /**
     * Copies the caller's list into the adapter's own backing list, which drags reorder; the
     * caller's list is left as it was.
     */
    fun updateData(list: ArrayList<DeliveryData>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }


    /**
     * The badge number is the 1-based position, so it is only correct once rows have been rebound
     * after a move.
     */
    override fun onBindViewHolder(holder: DeliveryViewHolder, position: Int) {
        val item = items[position]
        holder.itemView.findViewById<TextView>(R.id.item_delivery_task_reorder_no).apply {
            text = (position + 1).toString()
            if (item.speed_enabled || item.priority_delivery_enabled) {
                setBackgroundResource(R.drawable.shape_conner_color_ff01)
                setTextColor(holder.itemView.resources.getColor(R.color.white))
            } else {
                setBackgroundResource(R.drawable.shape_conner_color_ffd1)
                setTextColor(holder.itemView.resources.getColor(R.color.black))
            }
        }
        holder.itemView.findViewById<TextView>(R.id.item_delivery_task_reorder_district).apply {
            text = item.dst_district_name
        }
        holder.itemView.findViewById<TextView>(R.id.item_delivery_task_reorder_address).apply {
            text = item.dst_detail_address
        }
        holder.itemView.setOnClickListener {
            listener?.invoke(item)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeliveryViewHolder {
        return DeliveryViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_delivery_task_reorder,
                parent,
                false
            )
        )
    }

    inner class DeliveryViewHolder(itemView: View) : AbstractDraggableItemViewHolder(itemView) {
        private val views = SparseArray<View>()
        /**
         * Caches each looked-up view by ID, so later calls for the same ID skip findViewById.
         */
        fun <T : View> findView(@IdRes id: Int): T {
            var view = views.get(id)
            if (view == null) {
                view = itemView.findViewById<T>(id)
                views.put(id, view)
            }
            return view as T
        }
    }

}
