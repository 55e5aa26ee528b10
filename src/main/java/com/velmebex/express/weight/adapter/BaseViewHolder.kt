/*
 * Row holder that caches child views by id, so repeated binds skip findViewById.
 */
package com.velmebex.express.weight.adapter

import android.util.SparseArray
import android.view.View
import androidx.annotation.IdRes
import androidx.recyclerview.widget.RecyclerView

/**
 * ViewHolder基类
 */
open class BaseViewHolder : RecyclerView.ViewHolder {

    private val views: SparseArray<View>

    constructor(itemView: View) : super(itemView) {
        views = SparseArray()
    }

    fun <T : View> findView(@IdRes id: Int): T {//通过id获取控件
        var v: View? = views[id]
        // A missing id stores null, so the search repeats on the next call. The cast is unchecked,
        // so callers must ask for the right view type.
        if (v == null) {
            v = itemView.findViewById(id)
            views.put(id, v)
        }
        return v as T
    }
}
