/*
 * ListView adapter for type-six parcels. It keeps its own copy of the parcel list and draws one
 * row per parcel: the parcel number, coloured by its exception flag, and a one-line weight and
 * size. When editable, the row also shows a delete button and a styled weight link. Weight and
 * delete taps are passed to the ParcelActionListener along with the parcel.
 */
package com.velmebex.express.pickup.type6

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.velmebex.core.app.ExpressApplication
import com.velmebex.express.courier.R
import com.velmebex.express.task.data.TypeSixOrderData
import com.velmebex.express.task.data.WeightData
import com.velmebex.express.util.ParcelTextFormatter
import kotlinx.android.synthetic.main.item_pickuplist_t6.view.*
import org.jetbrains.anko.textColor

class TypeSixParcelAdapter(
    context: Context, data: List<TypeSixOrderData>, editable: Boolean
) : BaseAdapter() {

    val mContext: Context = context
    /**
     * The adapter's own copy: later changes to the list passed to the constructor do not appear in
     * the adapter.
     */
    val parcelList = arrayListOf<TypeSixOrderData>()
    /**
     * When true, the delete button is shown and, unless isCancel is set, the weight is styled as a
     * link.
     */
    var isEditable = editable
    var isCancel = false
    var mWeightListener: ParcelActionListener? = null

    init {
        parcelList.addAll(data)
    }


    override fun getItem(position: Int): Any {
        return parcelList[position]
    }

    override fun getItemId(position: Int): Long {
        // The row id is simply its position, so ids are not stable across data changes.
        return position.toLong()
    }

    override fun getCount(): Int {
        return parcelList.size
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Recycled rows are reused; a new row is inflated without a parent.
        var view = convertView ?: View.inflate(mContext, R.layout.item_pickuplist_t6, null)
        view.orderid.apply {
            text = parcelList[position].recent_pno
            // The colour depends only on the exception flag, and the resource is resolved through
            // the parent's context.
            var rId: Int = if (parcelList[position].exception) {
                com.velmebex.express.update.R.color.color_ff00
            } else {
                com.velmebex.express.update.R.color.color_3130
            }
            textColor = parent!!.context.resources.getColor(rId)
        }
        if (isEditable) {
            if (!isCancel) {
                view.weight.apply {
                    textColor = Color.BLUE
                    val paint = view.weight.paint
                    paint.flags = paint.flags or Paint.UNDERLINE_TEXT_FLAG;
                    val moddify = ExpressApplication.instance().resources.getDrawable(com.velmebex.express.courier.R.drawable.modify)
                    // The edit icon is drawn at two-thirds of its natural size; a 48×48 drawable
                    // becomes 32×32.
                    moddify.setBounds(0, 0, (moddify.intrinsicWidth / 1.5).toInt(), (moddify.intrinsicHeight / 1.5).toInt())
                    setCompoundDrawables(null, null, moddify, null)
                }
            }

        }
        if (!isEditable) {
            view._del.visibility = View.GONE
        } else {
            view._del.visibility = View.VISIBLE
        }

        // The weight, then height, width and length, are formatted into a single line by
        // ParcelTextFormatter.
        view.weight.text = ParcelTextFormatter.getWeightAndSizeOneLine(WeightData(parcelList[position].exhibition_weight
                , parcelList[position].store_height
                , parcelList[position].store_width
                , parcelList[position].store_length
        )
                , true)


        // Each listener captures the position at bind time and reads the parcel from parcelList
        // only when tapped.
        view.weight.setOnClickListener {
            mWeightListener?.onWeightChange(position, parcelList[position])
        }
        view._del.setOnClickListener {
            mWeightListener?.onDelete(parcelList[position])
        }
        return view
    }


    /**
     * Replaces the whole list and redraws.
     */
    fun setDataChange(parcels: List<TypeSixOrderData>) {
        parcelList.clear()
        parcelList.addAll(parcels)
        notifyDataSetChanged()


    }

    fun setWeightListener(listener: ParcelActionListener) {
        mWeightListener = listener
    }

    fun updateOne(data: TypeSixOrderData) {
        // New parcels go to the top of the list. Nothing checks whether the parcel is already
        // present, so adding the same parcel twice shows two rows.
        parcelList.add(0, data)
        notifyDataSetChanged()
    }

    /**
     * Called from row taps. onWeightChange receives both the position and the parcel, while
     * onDelete receives only the parcel.
     */
    interface ParcelActionListener {
        fun onDelete(itemData: TypeSixOrderData)
        fun onWeightChange(position: Int, itemData: TypeSixOrderData)
    }

}
