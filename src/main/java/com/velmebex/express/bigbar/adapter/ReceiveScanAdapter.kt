/*
 * Lists ReceiveReturnData rows showing pno, weight and size, and staff name, with column two as an
 * underlined edit link. Clicking that link calls `changeWeightListener.changeWeight(position,
 * true)`. Binding a flagged row whose weight is far above its order weight pops a shared confirm
 * dialog, whose confirm button calls `changeWeight` with false. The data is copied into its own
 * list; `changeData` replaces it and `changeOne` prepends one item.
 */
package com.velmebex.express.bigbar.adapter

import android.app.Activity
import android.app.Dialog
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.velmebex.core.app.ExpressApplication
import com.velmebex.express.courier.R
import com.velmebex.express.parcel.data.ReceiveReturnData
import com.velmebex.express.task.data.WeightData
import com.velmebex.express.util.ParcelTextFormatter
import kotlinx.android.synthetic.main.receive_weight_size.view.*
import org.jetbrains.anko.alert
import org.jetbrains.anko.textColor

class ReceiveScanAdapter(context: Activity, data: ArrayList<ReceiveReturnData>) : BaseAdapter() {
    private val returnDataList = ArrayList<ReceiveReturnData>()
    /**
     * Optional; while null, both the link click and the dialog confirm do nothing, because both
     * use a safe call.
     */
    var changeWeightListener: ChangeWeightListener? = null
    /**
     * Created lazily on the first qualifying bind; dialogPosition holds the row that the confirm
     * button reports.
     */
    private var dialog :Dialog?=null
    private var dialogPosition = 0
    init {
        returnDataList.addAll(data)
    }

    /**
     * Clears before copying, so duplicates from the old list never remain.
     */
    fun changeData(dataList: ArrayList<ReceiveReturnData>) {
        returnDataList.clear()
        returnDataList.addAll(dataList)
        this.notifyDataSetChanged()
    }

    /**
     * Inserts at index 0 so the newest scan is listed first; every existing row moves down one
     * position.
     */
    fun changeOne(data: ReceiveReturnData) {
        returnDataList.add(0,data)
        this.notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return returnDataList.size
    }

    override fun getItem(position: Int): Any {
        return returnDataList[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var viewHolder = convertView
        if (viewHolder == null)
            viewHolder =
                LayoutInflater.from(parent!!.context).inflate(R.layout.receive_weight_size, parent, false)
        viewHolder!!.columnOne.text = returnDataList[position].recent_pno
        viewHolder!!.columnTwo.textColor = 0xff0000ff.toInt()
        viewHolder!!.columnTwo.paint.flags = viewHolder!!.columnTwo.paint.flags or Paint.UNDERLINE_TEXT_FLAG
        val drawable = ExpressApplication.instance().resources.getDrawable(R.drawable.modify)
        drawable.setBounds(0, 0, drawable.intrinsicWidth / 2, drawable.intrinsicHeight / 2)
        viewHolder!!.columnTwo.setCompoundDrawables(null, null, drawable, null)
        // Passes true for isAllowClose, whereas the dialog confirm passes false.
        viewHolder!!.columnTwo.setOnClickListener {
           changeWeightListener?.changeWeight(position,true)
        }
         returnDataList[position].weighing_category
        //分拣确认重量
        if (null != returnDataList[position].store_keeper_weight && returnDataList[position].store_keeper_weight!! > 0) {
            // Staff-confirmed dimensions win only when store_keeper_weight is non-null and above
            // 0; null or 0 falls through to the exhibition values.
            val wa=  ParcelTextFormatter.getWeightAndSize(
                WeightData(
                    returnDataList[position].store_keeper_weight!!
                    , returnDataList[position].store_keeper_height
                    , returnDataList[position].store_keeper_width
                    , returnDataList[position].store_keeper_length
                )
            )
            viewHolder.columnTwo.text =
                wa
        } else {
            // Fallback uses the exhibition weight with the store height, width and length.
            viewHolder.columnTwo.text =
                ParcelTextFormatter.getWeightAndSize(
                    WeightData(
                        returnDataList[position].exhibition_weight
                        , returnDataList[position].store_height
                        , returnDataList[position].store_width
                        , returnDataList[position].store_length

                    )
                )
        }
        viewHolder.columnThree.text = returnDataList[position].staff_info_name
        // re_weight_consumer must be exactly true, since null fails; e.g. exhibition 5500 and
        // order 3000 differ by 2500 and trigger, but 5000 and 3000 differ by exactly 2000 and do
        // not.
        if(returnDataList[position].re_weight_consumer==true && returnDataList[position].exhibition_weight-returnDataList[position].order_weight>2000){
            // A single dialog is built once and reused for every row. The confirm action uses the
            // position of the row that last showed it.
            if(dialog==null){
                // Anko's alert builder; build() creates the dialog without showing it, so show()
                // is called explicitly.
                dialog= parent!!.context.alert  {
                    message= parent!!.context.getString(R.string.the_current_package_weight_may_be_significantly_different_from_actual_weight)
                    // Reads dialogPosition when the click happens, so it reports the row set just
                    // before the latest show().
                    positiveButton  (parent.context.getString(com.velmebex.express.update.R.string.confirm)){
                        changeWeightListener?.changeWeight(dialogPosition,false)
                    }
                }.build() as Dialog
                dialogPosition = position
                dialog?.show()
                // Clearing the flag stops this row from reopening the dialog when it is bound
                // again.
                returnDataList[position].re_weight_consumer=false
            }else{
                // If the dialog is already open, the row keeps its flag and can trigger the dialog
                // on a later bind after the dialog is dismissed.
                if(!dialog!!.isShowing){
                    dialogPosition = position
                    dialog!!.show()
                    returnDataList[position].re_weight_consumer=false
                }
            }
        }
        return viewHolder
    }

    /**
     * isAllowClose defaults to true; this adapter passes it explicitly in both calls.
     */
    interface ChangeWeightListener {
        fun changeWeight(position: Int, isAllowClose: Boolean = true)
    }
}
