/*
 * A list adapter shows parcel rows, each with a print toggle, a tappable weight-and-size label and
 * an optional cash-on-delivery amount. getView reuses recycled rows through a ViewHolder kept in
 * the view tag, and each call rebinds every field from the adapter's own list. Taps on a row's
 * print or weight control go to ChangeWeightListener as the row position, so callers must read the
 * parcel back through getMDateList. updateAll replaces the whole list, while updateOne inserts at
 * the top, which shifts every existing position.
 */
package com.velmebex.express.bigbar.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.velmebex.core.app.ExpressApplication
import com.velmebex.express.courier.R
import com.velmebex.express.task.data.ParcelData
import com.velmebex.express.task.data.WeightData
import com.velmebex.express.util.ParcelTextFormatter
import kotlinx.android.synthetic.main.item_bigcust.view.*
import org.jetbrains.anko.textColor

class BigCustAdpter(private val context: Context) : BaseAdapter() {

    /**
     * When no listener is set, taps on print and weight are silently ignored because of the safe
     * calls.
     */
    var changeWeightListener: ChangeWeightListener? = null
    /**
     * Owned by the adapter and exposed as the same instance by getMDateList, so outside changes
     * skip notifyDataSetChanged.
     */
    private val dataList = arrayListOf<ParcelData>()

    override fun getCount(): Int = dataList.size

    override fun getItem(position: Int): Any = dataList[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val viewHolder: ViewHolder
        var newView = convertView
        // A null convertView means a fresh row: inflate it and store its holder in the tag so
        // later reuse can skip findViewById work.
        if (newView == null) {
            newView = View.inflate(context, R.layout.item_bigcust, null)
            viewHolder = ViewHolder(newView)
            newView.tag = viewHolder
        } else {
            viewHolder = newView.tag as ViewHolder
        }
        // Rebinding always runs, even for recycled rows, so no value from a previously shown
        // parcel survives.
        viewHolder.initData(position)
        return newView!!
    }

    fun updateAll(dataList: ArrayList<ParcelData>) {
        this.dataList.clear()
        this.dataList.addAll(dataList)
        notifyDataSetChanged()
    }

    /**
     * The new parcel goes to index 0, so a row at position 3 moves to 4 and any stored position
     * now points elsewhere.
     */
    fun updateOne(data: ParcelData) {
        dataList.add(0, data)
        notifyDataSetChanged()
    }

    inner class ViewHolder(private val rootView: View) {
        fun initData(position: Int) {
            // Listeners are replaced on every bind, so a recycled row reports its current position
            // and not the one it first showed.
            rootView.toPrint.setOnClickListener {
                changeWeightListener?.printOrder(position)
            }
            rootView.tv_weight.setOnClickListener {
                changeWeightListener?.changeWeight(position)
            }
            rootView.toPrint.isSelected = getMDateList()[position].printed
            rootView.tv_pno.text = getMDateList()[position].recent_pno
            // OR-ing the flag keeps the paint's other flags, and repeating it on rebind changes
            // nothing.
            rootView.tv_weight.paint.flags = rootView.tv_weight.paint.flags or Paint.UNDERLINE_TEXT_FLAG
            // Edit icon shown at two thirds of its intrinsic size
            val drawable = ExpressApplication.instance().resources.getDrawable(R.drawable.modify)
            // For example, a 48 by 48 pixel icon gets bounds of 32 by 32.
            drawable.setBounds(0, 0, (drawable.intrinsicWidth / 1.5).toInt(), (drawable.intrinsicHeight / 1.5).toInt())
            rootView.tv_weight.setCompoundDrawables(null, null, drawable, null)
            rootView.tv_weight.textColor = Color.BLUE
            // The formatter receives weight, then height, width and length, in the order
            // WeightData's constructor takes them.
            rootView.tv_weight.text = ParcelTextFormatter.getWeightAndSize(
                WeightData(
                    getMDateList()[position].exhibition_weight,
                    getMDateList()[position].store_height,
                    getMDateList()[position].store_width,
                    getMDateList()[position].store_length
                )
            )
            // An empty string is set rather than skipping the assignment, so a recycled row never
            // keeps an earlier COD amount; zero or negative amounts also show nothing.
            rootView.tv_cod_money.text = if (getMDateList()[position].cod_enabled && getMDateList()[position].cod_amount > 0) {
                ParcelTextFormatter.getMoneyText(getMDateList()[position].cod_amount)
            } else ""
        }

    }

    fun getMContext() = context
    fun getMDateList() = dataList
    fun setWeightChangeListener(changeListener: ChangeWeightListener) {
        this.changeWeightListener = changeListener
    }

    /**
     * Both callbacks get an index into getMDateList, not the parcel itself.
     */
    interface ChangeWeightListener {
        fun changeWeight(position: Int)
        fun printOrder(position: Int)
    }
}
