/*
 * Shows each role function as one icon in the grid of a group row, loading the drawable from the
 * item's resource id; bounds are set to the drawable's minimum size before display.
 */
package com.velmebex.express.main.adapter

import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.velmebex.express.courier.R
import com.velmebex.role.model.RoleFunctionData

class CourierAdapter(layourId: Int) : BaseQuickAdapter<RoleFunctionData, BaseViewHolder>(
    layourId
) {
    override fun convert(helper: BaseViewHolder, item: RoleFunctionData) {
        val drawable = mContext.resources.getDrawable(item.res)
        drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight);
        helper.getView<ImageView>(R.id._image).setImageDrawable(drawable);
    }
}
