/*
 * Lists phone entries, each showing the number with its count, the address, the name and a
 * package-type label. A tap on a row is forwarded to the listener set through
 * setItemClickListener; without one, taps do nothing.
 */
package com.velmebex.express.main.adapter

import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.velmebex.express.courier.R
import com.velmebex.express.news.data.PhoneData

class PopMissedCallAdapter(layoutId:Int): BaseQuickAdapter<PhoneData, BaseViewHolder>(layoutId) {

    private var mClickListener: ItemClickListener? = null

    fun setItemClickListener(listener:ItemClickListener){
        mClickListener = listener
    }
    override fun convert(helper: BaseViewHolder, item: PhoneData) {
        // Number and count use full-width parentheses: a mobile of A with a count of 3 shows as
        // A（3）.
        helper.getView<TextView>(R.id.phone_num).text = item.mobile + "（"+item.mobile_count+"）"
        helper.getView<TextView>(R.id.package_address).text = item.address ?: ""
        helper.getView<TextView>(R.id.user_name).text = item.name?:""
        if (item.type == 1) {
            helper.getView<TextView>(R.id.package_type).visibility= View.VISIBLE
            helper.getView<TextView>(R.id.package_type).text = mContext.getString(R.string.package_type_lazada)
        } else if (item.type == 2) {
            helper.getView<TextView>(R.id.package_type).visibility= View.VISIBLE
            helper.getView<TextView>(R.id.package_type).text = mContext.getString(R.string.package_type_shopee)
        } else {
            // Any type other than 1 or 2 hides the label; a recycled row may still show the
            // previous label, so the hide is needed.
            helper.getView<TextView>(R.id.package_type).visibility= View.GONE
        }

        helper.convertView.setOnClickListener {
            mClickListener?.dailePhone(item)
        }
    }

    interface ItemClickListener{
        fun dailePhone(phone:PhoneData)
    }
}
