/*
 * Fills a ListView with returned parcels, one row per parcel showing its tracking number, weight
 * and size, and staff name. The middle column is styled as a blue, underlined link with an edit
 * icon, and tapping it reports the row position to an OnChangeWeightListener. The adapter keeps
 * its own copy of the rows, filled from the constructor list and later replaced by changeData or
 * extended at the top by changeOne.
 */
package com.velmebex.express.bigbar.adapter

import android.app.Activity
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.velmebex.core.app.ExpressApplication
import com.velmebex.express.courier.R
import com.velmebex.express.parcel.data.ReceiveReturnData
import com.velmebex.express.task.data.WeightData
import com.velmebex.express.util.ParcelTextFormatter
import com.velmebex.ids.R.id as ViewIds
import org.jetbrains.anko.textColor

class ReceiveWeightAdapter(context: Activity, data: ArrayList<ReceiveReturnData>) : BaseAdapter() {
    private val returnData = ArrayList<ReceiveReturnData>()
    fun getChangeWeightListener(): OnChangeWeightListener? {
        return changeWeightListener
    }

    fun setChangeWeightListener(changeWeightListener: OnChangeWeightListener?) {
        this.changeWeightListener = changeWeightListener
    }

    private var changeWeightListener: OnChangeWeightListener? = null

    override fun getItem(position: Int): Any {
        return returnData[position]
    }

    override fun getCount(): Int {
        return returnData.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * convertView is reused when given, so every step below restyles and rebinds the row rather
     * than assuming a fresh layout.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var converView = convertView
        converView =
            if (converView == null) LayoutInflater.from(parent!!.context)
                .inflate(R.layout.receive_weight_size, parent, false) else converView
        converView!!.findViewById<TextView>(ViewIds.columnOne).setText(
            returnData[position].recent_pno)
        converView.findViewById<TextView>(ViewIds.columnTwo).textColor = Color.BLUE
        val paint = converView.findViewById<TextView>(ViewIds.columnTwo).paint
        // OR-ing the flag keeps existing paint flags and is harmless when a recycled row already
        // has it.
        paint.flags = paint.flags or Paint.UNDERLINE_TEXT_FLAG
        val drawable: Drawable = ExpressApplication.instance().getResources()
            .getDrawable(R.drawable.modify)
        // setCompoundDrawables uses these bounds as given, so the icon appears at half size.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth() / 2, drawable.getIntrinsicHeight() / 2)
        converView.findViewById<TextView>(ViewIds.columnTwo)
            .setCompoundDrawables(null, null, drawable, null)
        // The listener is replaced on each getView, so a recycled row reports its current
        // position; nothing happens while no listener is set.
        converView.findViewById<TextView>(ViewIds.columnTwo).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                getChangeWeightListener()?.changeWeight(position)
            }
        })
        val weightData: WeightData
        val weightCategory = returnData[position].weighing_category
        val item = returnData[position]
        // The storekeeper's measurements win only when that weight is present and above zero; a
        // null or 0 weight falls back to the exhibition weight with the store dimensions.
        weightData = if (item.store_keeper_weight != null && item.store_keeper_weight!! > 0) WeightData(
            item.store_keeper_weight!!,
            item.store_keeper_height,
            item.store_keeper_width,
            item.store_keeper_length
        ) else WeightData(
            item.exhibition_weight,
            item.store_height, item.store_width, item.store_length
        )
        val weightSize: String = ParcelTextFormatter.getWeightAndSize(weightData)
        converView.findViewById<TextView>(ViewIds.columnTwo).setText(weightSize)
        converView.findViewById<TextView>(ViewIds.columnThree)
            .setText(returnData[position].staff_info_name)
        // Opens the weight change flow once for a flagged row by simulating the tap, then clears
        // the flag so later getView calls for the same row do not open it again.
        if (returnData[position].missing_weighting_enabled) {
            converView.findViewById<TextView>(ViewIds.columnTwo).callOnClick()
            returnData[position].missing_weighting_enabled = false
        }
        return converView
    }

    fun changeData(dataList: ArrayList<ReceiveReturnData>) {
        returnData.clear()
        returnData.addAll(dataList)
        notifyDataSetChanged()
    }

    fun changeOne(data: ReceiveReturnData) {
        // New rows go to the top, so positions of existing rows shift down by one.
        returnData.add(0, data)
        notifyDataSetChanged()
    }

    interface OnChangeWeightListener {
        fun changeWeight(position: Int)
    }

    init {
        returnData.addAll(data)
    }
}
