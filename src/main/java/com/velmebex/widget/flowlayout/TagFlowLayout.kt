/*
 * Lays out tag views from a TagAdapter and keeps the set of selected positions. Setting the
 * adapter, or a later setSelectedList on it, rebuilds every child and reseeds the selection from
 * the adapter's preset positions. Each tap then goes through doSelect, which updates the set, the
 * view's selected state and the adapter's callback, and then tells both layout listeners.
 */
package com.velmebex.widget.flowlayout

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.velmebex.express.courier.R
import kotlin.jvm.JvmOverloads

/**
 * A FlowLayout whose children come from a TagAdapter; a tap on a tag toggles its selection
 * (at most maxSelectCount selected, from setMaxSelectCount or the max_select attribute, -1 any; 1 replaces the old
 * choice) and is reported to the listeners.
 * Written from its callers: adapter, setMaxSelectCount, setOnTagClickListener, setOnSelectListener, selectedList.
 */
open class TagFlowLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    FlowLayout(context, attrs, defStyle) {

    fun interface OnTagClickListener {
        fun onTagClick(view: View, position: Int, parent: FlowLayout)
    }

    interface OnSelectListener {
        fun onSelected(selectPosSet: Set<Int>)
    }

    /**
     * Read once at construction; -1 when the attribute is absent, which doSelect treats as no
     * limit.
     */
    private var maxSelectCount = context.obtainStyledAttributes(attrs, R.styleable.TagFlowLayout).run {
        getInt(R.styleable.TagFlowLayout_max_select, -1).also { recycle() }
    }
    private val selected = LinkedHashSet<Int>()
    private var tagClickListener: OnTagClickListener? = null
    private var selectListener: OnSelectListener? = null

    /**
     * A copy, so callers cannot change the layout's selection through it.
     */
    val selectedList: Set<Int>
        get() = HashSet(selected)

    var adapter: TagAdapter<*>? = null
        set(value) {
            field = value
            // The adapter's setSelectedList calls back here, so each call rebuilds all tags.
            value?.onDataChanged = { changeAdapter() }
            changeAdapter()
        }

    fun setMaxSelectCount(count: Int) {
        maxSelectCount = count
    }

    fun setOnTagClickListener(listener: OnTagClickListener) {
        tagClickListener = listener
    }

    fun setOnSelectListener(listener: OnSelectListener) {
        selectListener = listener
    }

    @Suppress("UNCHECKED_CAST")
    private fun changeAdapter() {
        removeAllViews()
        selected.clear()
        // With no adapter the layout stays empty and nothing is selected.
        val adapter = (adapter ?: return) as TagAdapter<Any?>
        for (position in 0 until adapter.getCount()) {
            val tagView = adapter.getView(this, position, adapter.getItem(position))
            val checked = position in adapter.preCheckedList
            tagView.isSelected = checked
            if (checked) selected.add(position)
            tagView.setOnClickListener { doSelect(it, position) }
            addView(tagView)
        }
    }

    private fun doSelect(view: View, position: Int) {
        val callBack = adapter?.selectListener
        if (position in selected) {
            selected.remove(position)
            view.isSelected = false
            callBack?.onDisSelect(position)
        } else if (maxSelectCount == 1 && selected.size == 1) {
            val old = selected.first()
            // The child index equals the position because changeAdapter adds one child per
            // position, in order.
            getChildAt(old)?.isSelected = false
            selected.clear()
            callBack?.onDisSelect(old)
            selected.add(position)
            view.isSelected = true
            callBack?.onSelect(position)
        } else if (maxSelectCount <= 0 || selected.size < maxSelectCount) {
            selected.add(position)
            view.isSelected = true
            callBack?.onSelect(position)
        }
        // Both listeners run on every tap, even one that left the selection unchanged.
        tagClickListener?.onTagClick(view, position, this)
        selectListener?.onSelected(HashSet(selected))
    }
}
