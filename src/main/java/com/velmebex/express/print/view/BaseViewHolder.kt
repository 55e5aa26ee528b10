/*
 * ViewHolder that caches child views by id in a SparseArray, so the item view is searched only on
 * the first findView for each id.
 */
package com.velmebex.express.print.view

import android.util.SparseArray
import android.view.View
import androidx.annotation.IdRes
import androidx.recyclerview.widget.RecyclerView

open class BaseViewHolder :RecyclerView.ViewHolder {
    private val mViews = SparseArray<View>()

    constructor(itemView: View) : super(itemView)

    // Looks the view up once and caches it by id.
    fun <T : View> findView(@IdRes resourceId: Int): T {
        var view: View? = mViews.get(resourceId)
        if (view == null) {
            view = itemView.findViewById<View>(resourceId)
            // A missing id is stored as null, so it is searched again on the next call.
            mViews.put(resourceId, view)
        }
        return view as T
    }
}
