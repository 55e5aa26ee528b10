/*
 * Fills one item_headless row for each HeadLess. The row shows the claim number, the state text
 * and the creation day, which is formatted by DateTimeUtils.getDay.
 */
package com.velmebex.express.claim_parcel

import android.widget.TextView
import com.velmebex.express.claimparcel.HeadLess
import com.velmebex.express.courier.R
import com.velmebex.express.util.DateTimeUtils
import com.velmebex.express.weight.adapter.BaseItemAdapter
import com.velmebex.express.weight.adapter.BaseViewHolder

class HeadLessAdapter(layoutResId: Int) : BaseItemAdapter<HeadLess>(layoutResId) {


    override fun fillData(holder: BaseViewHolder, position: Int, data: HeadLess) {
        holder.findView<TextView>(R.id._number).text =data.hno
        holder.findView<TextView>(R.id._status).text = data.state_text
        // created_at must be a numeric string, because toLong throws on anything else.
        holder.findView<TextView>(R.id._date).text = DateTimeUtils.getDay(data.created_at.toLong())
    }

}
