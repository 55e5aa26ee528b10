/*
 * Shows each ConfigItem as a padded TextView built in code, reading as the item's text followed by
 * its id formatted as money. setData replaces the whole list and redraws it. An item whose text
 * equals the discount string gets a minus sign before the amount, with that part coloured.
 */
package com.velmebex.express.bigbar.adapter

import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.core.app.ExpressApplication
import com.velmebex.express.configuration.data.ConfigItem
import com.velmebex.express.courier.R
import com.velmebex.express.util.ParcelTextFormatter
import org.jetbrains.anko.textColor

class ConfigItemAdapter : RecyclerView.Adapter<ConfigItemAdapter.TextViewHolder>() {

    /**
     * Public and mutable; callers may read it, but setData is the path that also notifies the
     * view.
     */
    val items = arrayListOf<ConfigItem>()

    override fun getItemCount(): Int = items.size

    fun setData(data: ArrayList<ConfigItem>) {
        items.clear()
        items.addAll(data)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: TextViewHolder, position: Int) {
        (holder.mItemView as TextView).run {
            // equals with ignoreCase false, so the match against the localized discount string is
            // case-sensitive.
            if (resources.getString(R.string.discount).equals(items[position].text, false)) {
                // the discount amount is shown in red
                val builder = SpannableStringBuilder(items[position].text + " -" + ParcelTextFormatter.getMoneyText(this@ConfigItemAdapter.items[position].id.toInt()))
                // The span starts right after the label, so only the " -" and the amount are
                // coloured: for an 8-character label the span runs from index 8 to the end of the
                // builder.
                builder.setSpan(ForegroundColorSpan(Color.parseColor("#fe0000")), items[position].text.length, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                text = builder
            } else {
                text = "" + items[position].text + " " + ParcelTextFormatter.getMoneyText(this@ConfigItemAdapter.items[position].id.toInt())
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TextViewHolder {
        return TextViewHolder(TextView(parent.context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // Padding and text colour come from the application's resources, not from the parent's
            // context.
            val padding = ExpressApplication.instance().resources.getDimension(com.velmebex.express.update.R.dimen.view_margin_padding_5).toInt()
            setPadding(padding, padding, padding, padding)
            textColor = ExpressApplication.instance().resources.getColor(com.velmebex.express.update.R.color.color_3130)
        })
    }

    class TextViewHolder(val mItemView: View) : RecyclerView.ViewHolder(mItemView)
}
