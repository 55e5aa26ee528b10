/*
 * Handles a tap in the bottom dialog's type grid. It may first clear the current selection, then
 * stores the tapped adapter item as the fragment's item type. After that it refreshes the views
 * and submit state, sets the shared Ref.BooleanRef to false so the creator sees the change, and
 * closes the dialog.
 */
package com.velmebex.express.bigbar.courier

import android.view.View
import android.widget.AdapterView
import android.widget.GridView
import com.velmebex.express.pickup.adapter.TypeAdapter
import com.velmebex.ids.R.id as ViewIds
import com.velmebex.widget.dialog.BottomDialog
import kotlin.jvm.internal.Ref

internal class LabelOrderTypeItemClickListener(private val dialog:BottomDialog, private val view:View, private val fragment:LabelOrderFragment, private val flag: Ref.BooleanRef):
  AdapterView.OnItemClickListener {
  override fun onItemClick(parent: AdapterView<*>?, itemView: View?, position: Int, id: Long) {
    // Types 10 and 11 reset the selection for untrusted customers unless editing or the weight size is at least 4
    if (fragment.customerInfo != null && fragment.customerInfo!!.trusted_enabled != true) {
      // Clearing is considered only when a type was already chosen before this tap.
      if (fragment.mItemType != null) {
        val typeAdapter = view.findViewById<GridView>(ViewIds.gv_type).adapter as TypeAdapter
        if (typeAdapter.data[position].id == 10L || (view.findViewById<GridView>(ViewIds.gv_type).adapter as TypeAdapter).data[position].id == 11L) {
          // Missing weight data counts as size 0, so it always clears on a non-edit screen.
          if (fragment.topFragment !is EditLabelOrderFragment && (fragment.mWeightData?.getSize() ?: 0) < 4) {
            fragment.cleanSelectUI()
          }
        }
      }
    }
    // The tapped item is assigned after any clearing, so it replaces whatever the clear reset.
    fragment.mItemType = (view.findViewById<GridView>(ViewIds.gv_type).adapter as TypeAdapter).data[position]
    fragment.setViewData()
    fragment.judgeSubmit()
    flag.element = false
    dialog.dismiss()
  }
}
