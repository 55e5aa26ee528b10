/*
 * Generic RecyclerView adapter base that keeps its items in a copy-on-write list, inflates the
 * same layout for every row and hands each item to a subclass through fillData. Callers replace or
 * append items with updateData or addData, and each change triggers a full notifyDataSetChanged
 * refresh.
 */
package com.velmebex.express.print.view

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.CopyOnWriteArrayList

abstract class BaseAdapter<T>: RecyclerView.Adapter<BaseViewHolder> {
    var layoutId = -1
    /**
     * Nullable; while null, getItemCount reports 0 and the add and update methods do nothing.
     */
    var mDatas: CopyOnWriteArrayList<T>? = CopyOnWriteArrayList()
    /**
     * Set through setOnItemClickListener; protected so subclasses can reach it.
     */
    protected var mOnItemClickListener: OnItemClickListener<T>? = null

    constructor(@LayoutRes itemLayoutId: Int) {
        layoutId = itemLayoutId
    }

    fun addData(data: List<T>?) {
        // A null or empty list returns early, so no refresh is triggered.
        if (!data.isNullOrEmpty()) {
            mDatas?.addAll(data)
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int {
        return mDatas?.size ?: 0
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener<T>) {
        mOnItemClickListener = onItemClickListener
    }

    fun updateData(data: List<T>) {
        // Clearing before adding replaces the contents in place rather than keeping the caller's
        // collection.
        mDatas?.clear()
        mDatas?.addAll(data)
        notifyDataSetChanged()
    }

    fun updateData(data: Set<T>) {
        mDatas?.clear()
        mDatas?.addAll(data)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        fillData(holder, position, mDatas!![position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        // attachToRoot is false because RecyclerView attaches row views itself.
        val view = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
        return BaseViewHolder(view)
    }

    abstract fun fillData(holder: BaseViewHolder, position: Int, data: T)

    interface OnItemClickListener<T> {
        fun onItemClick(get: T, position: Int)
    }
}
