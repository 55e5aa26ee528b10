/*
 * Binds each UploadData row of the open-car scan list to a text view showing its sealing_number.
 * Each row also gets a remove control whose listener holds that row's data, this adapter and the
 * owning fragment.
 */
package com.velmebex.express.driveout

import android.view.View
import android.widget.TextView
import com.velmebex.express.courier.R
import com.velmebex.express.weight.adapter.BaseItemAdapter
import com.velmebex.express.weight.adapter.BaseViewHolder

class OpenCarScanAdapter internal constructor(
    private val screen: OpenCarScanFragment,
    layoutId: Int
) : BaseItemAdapter<UploadData>(layoutId) {
    override fun fillData(holder: BaseViewHolder, position: Int, data: UploadData) {
        val textView = holder.findView<View>(R.id._text) as TextView
        textView.text = data.sealing_number
        val remove = holder.findView<View>(R.id._remove) as TextView
        // A new listener is made on every bind, so a recycled row always removes the data it
        // currently shows.
        remove.setOnClickListener(RemoveClickListener(screen, this, data))
    }
}
