/*
 * Generic RecyclerView adapter that keeps its items in a copy-on-write list, inflates one layout
 * per row and passes each bound row to a subclass's fillData. updateData replaces all items and
 * addData appends; both end in a full refresh. The click listener is only stored here, so
 * subclasses decide when to call it.
 */
package com.velmebex.express.weight.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 列表内容适配器基类
 */
abstract class BaseItemAdapter<T> : RecyclerView.Adapter<BaseViewHolder> {
    /**
     * Set through setOnItemClickListener; nothing in this class calls it.
     */
    protected var mOnItemClickListener: OnItemClickListener<T>? = null
    var mDatas:CopyOnWriteArrayList<T>? = CopyOnWriteArrayList()
    //布局文件的ID
    var layoutId: Int = -1

    constructor(@LayoutRes itemLayoutId: Int) {
        layoutId = itemLayoutId
    }

    /**
     * 绑定填充数据的抽象方法
     */
    abstract fun fillData(holder: BaseViewHolder, position: Int, data: T)

    override fun getItemCount(): Int {
        // A null list counts as zero rows.
        return mDatas?.size ?: 0
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        fillData(holder, position, mDatas!![position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        // Inflated with attachToRoot false because RecyclerView attaches the row itself.
        return BaseViewHolder(LayoutInflater.from(parent.context).inflate(layoutId, parent, false))
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener<T>) {
        mOnItemClickListener = onItemClickListener
    }

    /**
     * 更新数据，替换原有数据
     */
    fun updateData(data: Set<T>) {
        // Clearing and refilling are two separate writes, and each copies the backing array.
        mDatas?.clear()
        mDatas?.addAll(data)
        notifyDataSetChanged()
    }

    /**
     * 更新数据，替换原有数据
     */
    fun updateData(data: List<T>) {
        mDatas?.clear()
        mDatas?.addAll(data)
        notifyDataSetChanged()
    }

    /**
     * 添加数据到尾部
     */
    fun addData(data: List<T>?) {
        // Null or empty input is ignored, so no refresh happens.
        if (data != null && data.size > 0) {
            mDatas?.addAll(data)
            notifyDataSetChanged()
        }
    }

    interface OnItemClickListener<T> {
        fun onItemClick(data: T, position: Int)
    }

}
