/*
 * Shows one row per parcel with its waybill number and an underlined blue weight line that carries
 * a shrunken edit icon. Rows come from the adapter's own list, which `changeDatas` replaces or
 * `changeOne` extends at the top, each followed by `notifyDataSetChanged`. `getView` chooses
 * between two sets of measurements, described at the branch below. Tapping the weight line reports
 * the row position to `changeWeightListener`. `getMDatas` hands out the live list rather than a
 * copy, so edits made through it are not announced to the list view.
 */
package com.velmebex.express.bigbar.adapter

import android.graphics.Color
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.velmebex.core.app.ExpressApplication
import com.velmebex.express.courier.R
import com.velmebex.express.parcel.data.DetailParcelData
import com.velmebex.express.task.data.WeightData
import com.velmebex.express.util.ParcelTextFormatter
import com.velmebex.ids.R.id as ViewIds

/**
 * @Describe:重量修改
 */
class ChangeWeightAdapter : BaseAdapter() {
    private val datas = ArrayList<DetailParcelData>()
    var changeWeightListener: ChangeWeightListener? = null

    fun getMDatas(): ArrayList<DetailParcelData> {
        return datas
    }

    fun changeDatas(dataList: ArrayList<DetailParcelData>) {
        datas.clear()
        datas.addAll(dataList)
        notifyDataSetChanged()
    }

    /**
     * Inserting at index 0 puts the new parcel on top and moves every existing row down by one
     * position.
     */
    fun changeOne(data: DetailParcelData) {
        datas.add(0,data)
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return datas.size
    }

    override fun getItem(position: Int): Any {
        return datas[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var v = convertView
        if (v == null) {
            v = LayoutInflater.from(parent!!.context).inflate(R.layout.item_change_weight, parent, false)
        }
        //运单号
        val pnoNumber = v!!.findViewById(ViewIds.distance) as TextView
        pnoNumber.text = datas[position].recent_pno
        //重量
        val weightText = v.findViewById(ViewIds.weightText) as TextView
        val paint = weightText.paint
        // The underline flag is OR'd into the existing flags so other paint flags stay set;
        // repeating this on a recycled view changes nothing.
        paint.flags = paint.flags or Paint.UNDERLINE_TEXT_FLAG

        val drawable = ExpressApplication.instance().getResources().getDrawable(R.drawable.modify)
        val intrinsicWidth = drawable.intrinsicWidth
        val intrinsicHeight = drawable.intrinsicHeight
        // `setCompoundDrawables` draws nothing unless bounds are set, so the icon is sized here to
        // two thirds of its intrinsic size, e.g. a 30×30 icon becomes 20×20.
        drawable.setBounds(0, 0, (intrinsicWidth / 1.5).toInt(), (intrinsicHeight / 1.5).toInt())
        var weightTextTwo = v.findViewById(ViewIds.weightText) as TextView
        weightTextTwo.setCompoundDrawables(null, null, drawable, null)
        weightTextTwo = v.findViewById(ViewIds.weightText) as TextView
        weightTextTwo.setTextColor(Color.BLUE)
        weightTextTwo = v.findViewById(ViewIds.weightText) as TextView
        // The listener is looked up at click time, so one set after binding still gets the tap;
        // while it is null, taps do nothing.
        weightTextTwo.setOnClickListener { changeWeightListener?.changeWeight(position) }

        val storeKeeperWeight = datas[position].store_keeper_weight
        //是否修改了重量信息
        if (storeKeeperWeight != null && storeKeeperWeight > 0) {
            weightTextTwo = v.findViewById(ViewIds.weightText) as TextView
            weightTextTwo.text = ParcelTextFormatter.getWeightAndSize(datas[position].let {
                WeightData(storeKeeperWeight, it.store_keeper_height, it.store_keeper_width, it.store_keeper_length)
            })
        } else {
            weightTextTwo = v.findViewById(ViewIds.weightText) as TextView
            weightTextTwo.text = ParcelTextFormatter.getWeightAndSize(datas[position].let {
                WeightData(it.exhibition_weight,it.store_height,it.store_width,it.store_length)
            })
        }
        return v
    }

    interface ChangeWeightListener {
        fun changeWeight(position: Int)
    }

    /**
     * Same effect as assigning `changeWeightListener` directly.
     */
    fun setWeightChangeListnener(changeListener: ChangeWeightListener) {
        changeWeightListener = changeListener
    }
}
