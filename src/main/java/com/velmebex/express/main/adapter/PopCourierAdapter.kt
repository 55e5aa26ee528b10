/*
 * Binds each role function to an icon and a title showing its desc. The title view's id comes from
 * com.velmebex.express.update.R, so the item layout must contain a view with that id.
 */
package com.velmebex.express.main.adapter

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.velmebex.express.courier.R
import com.velmebex.role.model.RoleFunctionData

class PopCourierAdapter(layourId: Int) : BaseQuickAdapter<RoleFunctionData, BaseViewHolder>(
    layourId
) {
    override fun convert(helper: BaseViewHolder, item: RoleFunctionData) {
        val drawable = mContext.resources.getDrawable(item.res)
        drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight);
        helper.getView<ImageView>(R.id._image).setImageDrawable(drawable);
        helper.getView<TextView>(com.velmebex.express.update.R.id._title).text=item.desc
    }
}
