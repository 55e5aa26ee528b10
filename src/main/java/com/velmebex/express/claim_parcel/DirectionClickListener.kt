/*
 * Opens a bottom dialog listing two flow options, with ids 1 and 2, in a grid. The back text
 * closes the dialog, and a tap on an item is handed to DirectionItemClickListener, which writes
 * the choice into the fragment. A new dialog and adapter are built on every click.
 */
package com.velmebex.express.claim_parcel

import android.view.LayoutInflater
import android.view.View
import com.velmebex.express.configuration.data.ConfigItem
import com.velmebex.express.courier.R
import com.velmebex.express.pickup.adapter.TypeAdapter
import com.velmebex.widget.dialog.BottomDialog
import kotlinx.android.synthetic.main.type_view.view.*

class DirectionClickListener(val fragment: ClaimFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        val dialog = BottomDialog(fragment.requireActivity())
        val inflate = LayoutInflater.from(dialog.context).inflate(R.layout.type_view, null)
        inflate.tv_back.setOnClickListener(DirectionDismissListener(dialog))
        inflate._tv_name.text = fragment.getString(R.string.parcel_flow)
        val typeList = listOf(
                ConfigItem(1, fragment.getString(R.string.claim_from)),
                ConfigItem(2, fragment.getString(R.string.claim_to)))
        val adapter = TypeAdapter(typeList)
        inflate.gv_type.adapter = adapter
        dialog.setContentView(inflate)
        inflate.gv_type.onItemClickListener = DirectionItemClickListener(dialog, adapter, this)
        dialog.show()
    }
}
