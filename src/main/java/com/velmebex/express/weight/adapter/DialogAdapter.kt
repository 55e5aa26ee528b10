/*
 * Single-choice list for a size dialog that mixes headings with selectable entries.
 * getItemViewType maps each item class to an ItemType code, and onCreateViewHolder picks a layout
 * and an empty holder subclass for that code. fillData then switches on the holder class to cast
 * the item and fill its views. Selection lives both in each item's isChecked flag and in
 * checkPosition. A click clears the old item, marks the new one, schedules a full refresh and then
 * notifies the listener.
 */
package com.velmebex.express.weight.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.velmebex.express.courier.R
import com.velmebex.view.click.clickWithTrigger
import com.velmebex.express.weight.adapter.ItemType.ENVELOP
import com.velmebex.express.weight.adapter.ItemType.NOMAL
import com.velmebex.express.weight.adapter.ItemType.SUBTITLE
import com.velmebex.express.weight.adapter.ItemType.TEXTSIZE
import com.velmebex.express.weight.adapter.ItemType.TITLE

/**
 * The base gets the normal row layout, but onCreateViewHolder picks a layout per view type.
 */
class DialogAdapter() : BaseItemAdapter<BaseItem>(R.layout.size_dialog_item) {

    //当前条目的位置
    var checkPosition = -1

    /**
     * Classes not listed fall back to 0, the same value as NOMAL.
     */
    override fun getItemViewType(position: Int): Int {
        return when(mDatas?.get(position)){
            is SizeBean -> NOMAL
            is TitleBean -> TITLE
            is SubTitleBean -> SUBTITLE
            is EnvelopBean -> ENVELOP
            is SizeTextBean -> TEXTSIZE
            else -> 0
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return when(viewType){
            NOMAL -> NormalHolder(LayoutInflater.from(parent.context).inflate(R.layout.size_dialog_item,parent,false))
            TITLE -> TitleHolder(LayoutInflater.from(parent.context).inflate(R.layout.size_dialog_title,parent,false))
            SUBTITLE -> SubtitleHolder(LayoutInflater.from(parent.context).inflate(R.layout.size_dialog_subtitle,parent,false))
            // Envelope rows reuse the normal row layout; fillData puts the name in its size text
            // instead of dimensions.
            ENVELOP -> EnvelopHolder(LayoutInflater.from(parent.context).inflate(R.layout.size_dialog_item,parent,false))
            // Text-size rows get their own layout, where fillData sets a title text instead of an
            // image.
            TEXTSIZE -> TextSizeHolder(LayoutInflater.from(parent.context).inflate(R.layout.size_dialog_item_text,parent,false))
            else -> {NormalHolder(LayoutInflater.from(parent.context).inflate(R.layout.size_dialog_item,parent,false))}
        }
    }

    /**
     * Binds by holder class, so the holder chosen in onCreateViewHolder must match the item class
     * that getItemViewType saw at that position.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun fillData(holder: BaseViewHolder, position: Int, data: BaseItem) {
        when(holder){
            is NormalHolder -> {
                (data as SizeBean).apply {
                    holder.findView<ImageView>(R.id.image).setImageResource(image)
                    val checkBox = holder.findView<CheckBox>(R.id.checkbox)
                    checkBox.tag = position
                    // Every bind resets the checkbox from isChecked, which also undoes any toggle
                    // the checkbox made on its own when tapped.
                    holder.findView<CheckBox>(R.id.checkbox).isChecked = isChecked

                    // Binding a checked item records its position, so checkPosition follows the
                    // last checked row bound.
                    if (isChecked){
                        checkPosition = position
                    }
                    // For example, width 30, length 20 and height 10 show as 30*20*10.
                    holder.findView<TextView>(R.id.size).text = "$width*$length*$height"
                    // Suppose row 2 is checked and row 5 is tapped. The item at 2 gets isChecked
                    // false through whichever cast matches, checkPosition becomes 5 and item 5 is
                    // marked checked. getOrNull returns null for an index past the list end
                    // instead of throwing.
                    holder.itemView.clickWithTrigger {
                        //取消上一个选中的条目
                        if (checkPosition != -1){
                            (mDatas?.getOrNull(checkPosition) as? SizeBean)?.isChecked = false
                            (mDatas?.getOrNull(checkPosition) as? EnvelopBean)?.isChecked = false
                            (mDatas?.getOrNull(checkPosition) as? SizeTextBean)?.isChecked = false
                        }
                        checkPosition = position
                        (data as SizeBean).isChecked = true
                        // Posted with a 1 ms delay, so the refresh runs after this handler and the
                        // listener call below. It rebinds every row, so the old and new checkboxes
                        // both redraw.
                        checkBox.postDelayed(Runnable { notifyDataSetChanged()},1)
                        mOnItemClickListener?.onItemClick(data,position)
                    }
                    // A tap on the checkbox is routed through the row's click, so it takes the
                    // same selection path.
                    checkBox.setOnClickListener { holder.itemView.performClick() }
                }
            }
            is TextSizeHolder -> {
                (data as SizeTextBean).apply {
                    // Same selection steps as the normal row, with a title in place of the image.
                    holder.findView<TextView>(R.id.text).text = title
                    val checkBox = holder.findView<CheckBox>(R.id.checkbox)
                    checkBox.tag = position
                    holder.findView<CheckBox>(R.id.checkbox).isChecked = isChecked

                    if (isChecked){
                        checkPosition = position
                    }
                    holder.findView<TextView>(R.id.size).text = "$width*$length*$height"
                    holder.itemView.clickWithTrigger {
                        //取消上一个选中的条目
                        if (checkPosition != -1){
                            (mDatas?.getOrNull(checkPosition) as? SizeBean)?.isChecked = false
                            (mDatas?.getOrNull(checkPosition) as? EnvelopBean)?.isChecked = false
                            (mDatas?.getOrNull(checkPosition) as? SizeTextBean)?.isChecked = false
                        }
                        checkPosition = position
                        (data as SizeTextBean).isChecked = true
                        checkBox.postDelayed(Runnable { notifyDataSetChanged()},1)
                        mOnItemClickListener?.onItemClick(data,position)
                    }
                    checkBox.setOnClickListener { holder.itemView.performClick() }
                }
            }
            is TitleHolder -> {
                (data as TitleBean).apply {
                    holder.findView<TextView>(R.id.title).text = title
                }
            }
            is SubtitleHolder -> {
                (data as SubTitleBean).apply {
                    // Title and subtitle rows both fill a view with id title from their own
                    // layouts.
                    holder.findView<TextView>(R.id.title).text = title
                }
            }
            is EnvelopHolder -> {
                (data as EnvelopBean).apply {
                    // Same selection steps as the normal row. The clear order differs, but at most
                    // one cast can match.
                    holder.findView<ImageView>(R.id.image).setImageResource(image)
                    val checkBox = holder.findView<CheckBox>(R.id.checkbox)
                    checkBox.tag = position
                    holder.findView<CheckBox>(R.id.checkbox).isChecked = isChecked

                    if (isChecked){
                        checkPosition = position
                    }
                    holder.findView<TextView>(R.id.size).text = name
                    holder.itemView.clickWithTrigger {
                        //取消上一个选中的条目
                        if (checkPosition != -1){
                            (mDatas?.getOrNull(checkPosition) as? EnvelopBean)?.isChecked = false
                            (mDatas?.getOrNull(checkPosition) as? SizeBean)?.isChecked = false
                            (mDatas?.getOrNull(checkPosition) as? SizeTextBean)?.isChecked = false
                        }
                        checkPosition = position
                        (data as EnvelopBean).isChecked = true
                        checkBox.postDelayed(Runnable { notifyDataSetChanged()},1)
                        mOnItemClickListener?.onItemClick(data,position)
                    }
                    checkBox.setOnClickListener { holder.itemView.performClick() }
                }
            }
        }

    }

    /**
     * Callback shape taking a position plus optional dimensions that default to null.
     */
    interface OnDismissListener{
        fun onDisMiss(position:Int,width:Int?=null,length:Int?=null,height:Int?=null)
    }

    /**
     * The holder subclasses add nothing; they exist so fillData can tell row kinds apart by type.
     */
    private inner class NormalHolder constructor(itemView: View) : BaseViewHolder(itemView){

    }

    private inner class TitleHolder constructor(itemView: View) : BaseViewHolder(itemView){

    }

    private inner class SubtitleHolder constructor(itemView: View) : BaseViewHolder(itemView){

    }
    private inner class EnvelopHolder constructor(itemView: View) : BaseViewHolder(itemView){

    }

    private inner class TextSizeHolder constructor(itemView: View) : BaseViewHolder(itemView){

    }
}
