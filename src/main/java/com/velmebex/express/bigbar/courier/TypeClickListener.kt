/*
 * Shows a bottom dialog that cannot be cancelled, with a grid of item types built from the given
 * list. Item taps go to LabelOrderTypeItemClickListener and the back icon goes to
 * TypeBackClickListener. Both share the backClicked flag, which the dismiss listener reads to
 * decide whether to continue to info input.
 */
package com.velmebex.express.bigbar.courier

import android.view.LayoutInflater
import android.view.View
import android.widget.GridView
import android.widget.ImageView
import com.velmebex.express.configuration.data.ConfigItem
import com.velmebex.express.courier.R
import com.velmebex.express.pickup.adapter.TypeAdapter
import com.velmebex.ids.R as ViewIds
import com.velmebex.widget.dialog.BottomDialog
import kotlin.jvm.internal.Ref

class TypeClickListener (val fragment: LabelOrderFragment,
                         private val list: MutableList<ConfigItem>,
                         val backClicked: Ref.BooleanRef): View.OnClickListener{
    override fun onClick(v: View?) {
        fragment.hideSoftInput()
        val mAdDialog = BottomDialog(fragment._mActivity)
        // The back key and outside taps do not close it; the grid and the back icon are the exits.
        mAdDialog.setCancelable(false)
        val inflate: View = LayoutInflater.from(mAdDialog.context)
                .inflate(R.layout.type_view, null)
        val lvContent = inflate
                .findViewById<GridView>(ViewIds.id.gv_type)
        lvContent.adapter = TypeAdapter(list)
        inflate.findViewById<GridView>(ViewIds.id.gv_type)
                .onItemClickListener = LabelOrderTypeItemClickListener(mAdDialog, inflate, fragment, backClicked)
        inflate.findViewById<ImageView>(ViewIds.id.tv_back).setOnClickListener(TypeBackClickListener(mAdDialog, this))
        mAdDialog.setContentView(inflate)
        mAdDialog.show()
        // Set after show(), but it still fires when the dialog is later dismissed.
        mAdDialog.setOnDismissListener(TypeDismissListener(this))
    }
}
