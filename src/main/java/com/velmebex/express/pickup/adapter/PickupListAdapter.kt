/*
 * Backs a ListView of ParcelData rows that show the parcel number, weight and size, and freight.
 * When isCancel is false the weight text is drawn as an editable link. Tapping the weight sends
 * the row's position and parcel to mWeightListener. Data comes in through the first constructor or
 * through setDataChange, which replaces the copy held in parcelList.
 */
package com.velmebex.express.pickup.adapter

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
import kotlinx.android.synthetic.main.item_pickuplist.view.*

class PickupListAdapter : BaseAdapter {

    var mWeightListener: OnWeightChangeListener? = null

    val parcelList = ArrayList<ParcelData>()
    val mContext: Context

    //是否在取消列表
    var isCancel = false

    constructor(context: Context, data: ArrayList<ParcelData>) {
        this.mContext = context
        parcelList.addAll(data)
    }

    constructor(context: Context) {
        this.mContext = context
    }

    override fun getCount() = parcelList.size

    override fun getItem(position: Int): Any = parcelList[position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Reuses convertView when one is offered; the text, the click listener and the freight
        // visibility are set again on each call.
        val view = convertView ?: View.inflate(mContext, R.layout.item_pickuplist, null)

        view!!.orderid.text = parcelList[position].recent_pno

        val weight = view.weight
        if (!isCancel) {
            weight.setTextColor(Color.BLUE)
            weight.paint.flags = weight.paint.flags or Paint.UNDERLINE_TEXT_FLAG
            val drawable = ExpressApplication.instance().resources.getDrawable(R.drawable.modify)
            // setCompoundDrawables uses the drawable's bounds as given, so they are set first at
            // two thirds of the intrinsic size; for example, 48×48 becomes 32×32.
            drawable.setBounds(0, 0, (drawable.intrinsicWidth / 1.5).toInt(), (drawable.intrinsicHeight / 1.5).toInt())
            weight.setCompoundDrawables(null, null, drawable, null)
        }
        with(parcelList[position]) {
            weight.text = ParcelTextFormatter.getWeightAndSize(
                    WeightData(exhibition_weight, store_height, store_width, store_length), true)
        }

        // position is captured on each bind and parcelList is read at tap time, so a tap reports
        // the parcel currently at that index.
        weight.setOnClickListener {
            mWeightListener?.onWeightChange(position, parcelList[position])
        }


        val freigh = view.freigh

        freigh.text = ParcelTextFormatter.getMoneyText(parcelList[position].store_total_amount)

        // Freight is hidden for settlement_category 2; INVISIBLE keeps its space in the row.
        freigh.visibility = if (parcelList[position].settlement_category == 2) View.INVISIBLE else View.VISIBLE

        return view
    }

    fun setDataChange(parcels: ArrayList<ParcelData>) {
        parcelList.clear()
        parcelList.addAll(parcels)
        notifyDataSetChanged()
    }

    fun setWeightListener(listener: OnWeightChangeListener) {
        mWeightListener = listener
    }

    interface OnWeightChangeListener {
        fun onWeightChange(position: Int, parcel: ParcelData)
    }
}
