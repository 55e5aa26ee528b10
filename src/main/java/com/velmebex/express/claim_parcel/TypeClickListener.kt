/*
 * Opens a bottom dialog listing twelve parcel types in a grid and hands a tap on an item to
 * TypeItemClickListener, which sets the fragment's required typeItem. The back text closes the
 * dialog. A new dialog and adapter are built on every click.
 */
package com.velmebex.express.claim_parcel

import android.view.LayoutInflater
import android.view.View
import com.velmebex.express.configuration.data.ConfigItem
import com.velmebex.express.courier.R
import com.velmebex.express.pickup.adapter.TypeAdapter
import com.velmebex.widget.dialog.BottomDialog
import kotlinx.android.synthetic.main.type_view.view.*

class TypeClickListener(
        val fragment: ClaimFragment
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val dialog = BottomDialog(fragment.requireActivity())
        val inflate = LayoutInflater.from(dialog.context).inflate(R.layout.type_view, null)
        inflate.tv_back.setOnClickListener(TypeDismissListener(dialog))
        // The ids follow the list order except for id 4 ("other"), which is placed last. The
        // chosen id is later sent as parcel_headless_category through toInt.
        val typeList = listOf(
                ConfigItem(1, fragment.getString(R.string.file_box)),
                ConfigItem(2, fragment.getString(R.string.packing_box)),
                ConfigItem(3, fragment.getString(R.string.plastic_bag)),
                ConfigItem(5, fragment.getString(R.string.carton)),
                ConfigItem(6, fragment.getString(R.string.claim_seal)),
                ConfigItem(7, fragment.getString(R.string.water_proof_bag)),
                ConfigItem(8, fragment.getString(R.string.woven_bag)),
                ConfigItem(9, fragment.getString(R.string.shockproof_film)),
                ConfigItem(10, fragment.getString(R.string.claim_paper)),
                ConfigItem(11, fragment.getString(R.string.claim_tape)),
                ConfigItem(12, fragment.getString(R.string.stretch_film)),
                ConfigItem(4, fragment.getString(R.string.other)))
        val adapter = TypeAdapter(typeList)
        inflate.gv_type.adapter = adapter
        dialog.setContentView(inflate)
        inflate.gv_type.onItemClickListener = TypeItemClickListener(dialog, adapter,this)
        dialog.show()
    }
}
