/*
 * RecyclerView adapter that shows a fixed header row at position 0 and one row per counting
 * package after it. The list grows through updateData and addItem and shrinks through removeItem,
 * and each change redraws everything with notifyDataSetChanged. Because of the header, adapter
 * positions are one ahead of list indices, both when binding and in the return button handler,
 * which passes the clicked package to the callback set by setOnPackageReturn.
 */
package com.velmebex.express.counting.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.express.counting.data.CountingPackageItem
import com.velmebex.express.courier.R
import com.velmebex.ids.R as ViewIds

class IpcCountingAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * List index i is shown at adapter position i + 1.
     */
    private val countingItems: MutableList<CountingPackageItem> = mutableListOf()

    /**
     * Null until setOnPackageReturn is called, so return clicks before then do nothing.
     */
    private var returnCallback: ((CountingPackageItem) -> Unit)? = null

    /**
     * Ordinals serve as the view type ints: header is 0 and item is 1.
     */
    enum class ItemType {
        TYPE_HEADER,
        TYPE_ITEM
    }


    /**
     * 设置退件回调函数
     * @param onReturn 退件操作的回调函数
     */
    fun setOnPackageReturn(onReturn: (CountingPackageItem) -> Unit) {
        returnCallback = onReturn
    }
    
    /**
     * 更新数据列表
     * @param packageItems 新的包裹项列表
     */
    fun updateData(packageItems: List<CountingPackageItem>) {
        // Appends only packages not already present, judged by equality on all four fields. The
        // filter runs before the add, so two equal packages within one input list are both kept.
        // Existing rows are never removed here.
        countingItems.addAll(packageItems.filter { it !in countingItems })
        notifyDataSetChanged()
    }


    /**
     * 获取数据列表大小
     * @return 列表项数量
     */
    fun getDataSize(): Int = countingItems.size

    override fun getItemCount(): Int {
        // Even an empty list yields one row, the header.
        return countingItems.size + 1 // 添加一个头项
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            ItemType.TYPE_HEADER.ordinal // 第一个位置为头项
        } else {
            ItemType.TYPE_ITEM.ordinal // 其他项为普通项
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == ItemType.TYPE_HEADER.ordinal) {
            // 创建头项的 ViewHolder
            val headerView = inflater.inflate(R.layout.layout_counting_item_header, parent, false)
            HeaderViewHolder(headerView)
        } else {
            // 创建普通项的 ViewHolder
            val itemView = inflater.inflate(R.layout.layout_counting_item, parent, false)
            CountingItemViewHolder(itemView)
        }
    }


    /**
     * 添加单个项目到列表
     * @param countingPackageItem 要添加的包裹项
     */
    fun addItem(countingPackageItem: CountingPackageItem) {
        // Unlike updateData, this adds without checking for duplicates.
        countingItems.add(countingPackageItem)
        notifyDataSetChanged()
    }

    /**
     * 根据pno删除项目
     * @param pno 要删除的包裹号
     */
    fun removeItem(pno: String) {
        // Drops every entry with this pno whatever its other fields are; if nothing matches, the
        // list is unchanged.
        countingItems.removeAll { it.pno == pno }
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // 只绑定普通项数据
        if (holder is CountingItemViewHolder) {
            // For example, adapter position 3 maps to list index 2.
            val actualPosition = position - 1 // 减去头项的偏移
            val item = countingItems[actualPosition]
            holder.itemView.findViewById<TextView>(ViewIds.id.pno_content).text = item.pno
            holder.itemView.findViewById<TextView>(ViewIds.id.operator_content).text =
                item.staff_info_name
            holder.itemView.findViewById<TextView>(ViewIds.id.branch_content).text = item.store_name
        }
    }

    inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    inner class CountingItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            // 设置退件按钮点击事件
            itemView.findViewById<TextView>(ViewIds.id.operate_content).setOnClickListener {
                // Read at click time, so it reflects the row's current position after list
                // changes.
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    // Offset by the header: a click at position 1 returns the first package.
                    returnCallback?.invoke(countingItems[position - 1])
                }
            }
        }
    }
}
