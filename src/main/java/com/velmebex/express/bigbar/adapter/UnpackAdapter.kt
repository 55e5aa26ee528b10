/*
 * Binds ParcelDisplayInfo entries into item_unpack rows through BaseItemAdapter's fillData,
 * showing current_pno and direction_store_code in one fixed color. Two public flags hide the
 * destination and the not-find button, and they take effect for rows bound after they change. Taps
 * go to an UnpackListener.
 */
package com.velmebex.express.bigbar.adapter

import android.view.View
import com.velmebex.express.courier.R
import com.velmebex.express.parcel.data.ParcelDisplayInfo
import com.velmebex.express.weight.adapter.BaseItemAdapter
import com.velmebex.express.weight.adapter.BaseViewHolder
import kotlinx.android.synthetic.main.item_unpack.view.*

class UnpackAdapter : BaseItemAdapter<ParcelDisplayInfo>(R.layout.item_unpack) {
    var mIsFromOpen: Boolean = false
    var mIsShowNotFind = true
    private var mListener: UnpackListener? = null

    interface UnpackListener {
        fun toDetailPage(position: Int)
        fun removeData(data: ParcelDisplayInfo)
    }

    fun setListener(listener: UnpackListener) {
        mListener = listener
    }

    override fun fillData(
        holder: BaseViewHolder,
        position: Int,
        data: ParcelDisplayInfo
    ) {
        val root = holder.itemView
        root.pno.text = data.current_pno
        root.dst.text = data.direction_store_code
        root.pno.setTextColor(root.resources.getColor(R.color.color_169b))
        root.dst.setTextColor(root.resources.getColor(R.color.color_169b))
        // INVISIBLE rather than GONE keeps the hidden view's space, so the row layout does not
        // shift.
        root.dst.visibility = if (mIsFromOpen) View.INVISIBLE else View.VISIBLE
        root.pno.setOnClickListener { mListener?.toDetailPage(position) }
        root._not_find_parcel.isSelected = true
        root._not_find_parcel.visibility = if (mIsShowNotFind) View.VISIBLE else View.INVISIBLE
        // The bound object is passed rather than its position, so the listener gets this entry
        // even if positions have shifted since binding.
        root._not_find_parcel.setOnClickListener {
            // 从数据中删除
            mListener?.removeData(data)
        }
    }
}
