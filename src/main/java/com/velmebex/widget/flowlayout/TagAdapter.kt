package com.velmebex.widget.flowlayout

import android.view.View

/**
 * Supplies the tag views of a TagFlowLayout and the positions that start out selected.
 * Written from its callers: getView(parent, position, item), setSelectedList(set) and setCallBack(listener).
 */
abstract class TagAdapter<T>(private val datas: List<T>) {
    internal val preCheckedList = HashSet<Int>()
    internal var onDataChanged: (() -> Unit)? = null
    internal var selectListener: OnTagSelectListener? = null

    /** Told by the TagFlowLayout showing this adapter when a tag is selected or deselected by a tap. */
    interface OnTagSelectListener {
        fun onSelect(position: Int)
        fun onDisSelect(position: Int)
    }

    fun setCallBack(listener: OnTagSelectListener) {
        selectListener = listener
    }

    fun getCount(): Int = datas.size

    fun getItem(position: Int): T = datas[position]

    abstract fun getView(parent: FlowLayout, position: Int, t: T): View

    /** Selects exactly these positions (an empty set clears the selection) and redraws the layout. */
    fun setSelectedList(set: Set<Int>) {
        preCheckedList.clear()
        preCheckedList.addAll(set)
        onDataChanged?.invoke()
    }
}
