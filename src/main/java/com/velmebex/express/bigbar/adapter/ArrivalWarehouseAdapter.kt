/*
 * Binds a list of ArrivalWarehouseData to three-column ListView rows. The first column shows the
 * parcel number, the second shows weight and size as a blue underlined edit link, and the third
 * shows the previous store name. `changeDatas` swaps in a new list and redraws. Tapping column two
 * hands the row position and its item to the callback given to the constructor.
 */
package com.velmebex.express.bigbar.adapter

import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.velmebex.core.app.ExpressApplication
import com.velmebex.express.courier.R
import com.velmebex.express.parcel.data.ArrivalWarehouseData
import com.velmebex.express.task.data.WeightData
import com.velmebex.express.util.ParcelTextFormatter
import kotlinx.android.synthetic.main.item_arrival.view.*
import org.jetbrains.anko.textColor

class ArrivalWarehouseAdapter(
    private val onItemListener: (
        position: Int,
        data: ArrivalWarehouseData
    ) -> Unit

) : BaseAdapter() {
    /**
     * Backing list for every row; `mDatas` returns this same instance, so edits made through it
     * change rows without a redraw until a later notify.
     */
    private val datas = ArrayList<ArrivalWarehouseData>()
    val mDatas: ArrayList<ArrivalWarehouseData>
        get() = datas

    /**
     * Copies the elements rather than keeping the caller's list, so later changes to that list do
     * not reach the adapter.
     */
    fun changeDatas(data: ArrayList<ArrivalWarehouseData>) {
        this.datas.clear()
        this.datas.addAll(data)
        this.notifyDataSetChanged()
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

    /**
     * Inflates item_arrival only when no recycled view is passed in; otherwise every field of the
     * reused view is overwritten below.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var viewHolder = convertView
        if (viewHolder == null) {
            viewHolder =
                LayoutInflater.from(parent!!.context).inflate(R.layout.item_arrival, parent, false)
        }
        // Prefers recent_pno and falls back to pack_no when recent_pno is null or empty, e.g.
        // recent_pno "" with pack_no "P1" shows "P1".
        viewHolder!!.columnOne.text =
            if(datas.get(position).recent_pno.isNullOrEmpty()) datas[position].pack_no else datas[position].recent_pno
        viewHolder.columnTwo.text = datas[position].express_category_text
        // Uses the same empty test to hide column two; INVISIBLE keeps its space, so the columns
        // stay aligned.
        viewHolder.columnTwo.visibility =
            if(datas.get(position).recent_pno.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE
        // Opaque blue; ORing in the underline flag keeps the paint's other flags.
        viewHolder.columnTwo.textColor = 0xff0000ff.toInt()
        viewHolder.columnTwo.paint.flags = viewHolder.columnTwo.paint.flags or Paint.UNDERLINE_TEXT_FLAG
        val drawable = ExpressApplication.instance().resources.getDrawable(R.drawable.modify)
        // setCompoundDrawables draws only with bounds already set; here they are half the icon's
        // intrinsic size, placed at the right end.
        drawable.setBounds(0, 0, drawable.intrinsicWidth / 2, drawable.intrinsicHeight / 2)
        viewHolder.columnTwo.setCompoundDrawables(null, null, drawable, null)

            viewHolder.columnTwo.text = ParcelTextFormatter.getWeightAndSize(
                WeightData(
                    datas[position].exhibition_weight
                    , datas[position].store_height
                    , datas[position].store_width
                    , datas[position].store_length

                )
            )

        viewHolder.columnThree.text = datas[position].previous_store_name


        // Rebound on every getView so a recycled view reports its current position; the item is
        // read from mDatas when the click happens.
        viewHolder.columnTwo.setOnClickListener {
            onItemListener.invoke(position,mDatas[position])
        }
        return viewHolder
    }
}
