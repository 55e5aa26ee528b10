/*
 * Shows each role function as a text row with its icon on the left. setCompoundDrawables draws
 * with the bounds already on the drawable, so they are set to its minimum size first.
 */
package com.velmebex.express.main.adapter

import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.velmebex.express.courier.R
import com.velmebex.role.model.RoleFunctionData

class KeeperAdapter(layourId: Int) : BaseQuickAdapter<RoleFunctionData, BaseViewHolder>(
    layourId
) {
    override fun convert(helper: BaseViewHolder, item: RoleFunctionData) {
        val drawable = mContext.resources.getDrawable(item.res)
        drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight);
        val v = helper.getView<TextView>(R.id.v_item_fragment_keeper_tv)
        v.setCompoundDrawables(drawable, null, null, null);
        v.text = item.desc
    }
}
