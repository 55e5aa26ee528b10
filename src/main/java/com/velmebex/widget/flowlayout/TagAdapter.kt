package com.velmebex.widget.flowlayout

import android.view.View

/**
 * Supplies the tag views of a TagFlowLayout and the positions that start out selected.
 * Written from its callers: getView(parent, position, item) and setSelectedList(set).
 */
abstract class TagAdapter<T>(private val datas: List<T>) {
    internal val preCheckedList = HashSet<Int>()
    internal var onDataChanged: (() -> Unit)? = null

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
