/*
 * Applies a type chosen in the dialog grid to the fragment, refreshes the fragment's type text and
 * submit state, then closes the dialog.
 */
package com.velmebex.express.bigbar.courier

import android.view.View
import android.widget.AdapterView
import android.widget.GridView
import com.velmebex.express.pickup.adapter.TypeAdapter
import com.velmebex.ids.R as ViewIds
import com.velmebex.widget.dialog.BottomDialog

class TypeItemClickListener(private val dialog: BottomDialog, private val view: View, private val listener: ShowTypeDialogListener) :
        AdapterView.OnItemClickListener {
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val customerInfoData = listener.fragment.customerInfo

        // Weight is cleared only when all of these hold: customer info exists without
        // trusted_enabled, a type was already chosen, the weight data's getSize is below 4 (null
        // counts as 0), the top fragment is not an EditDeviceOrderFragment, and the picked id is
        // 10 or 11. For example, getSize 3 with id 10 clears the weight, while getSize 4 keeps it.
        if (customerInfoData != null && !customerInfoData.trusted_enabled && listener.fragment.mItemType != null && (listener.fragment.mWeightData?.getSize()
                        ?: 0) < 4 && listener.fragment.topFragment !is EditDeviceOrderFragment) {
            // this.view is the dialog layout given to the constructor, not the clicked cell
            // parameter it shadows.
            if (this.view.findViewById<GridView>(ViewIds.id.gv_type).adapter.let { (it as TypeAdapter).data[position].id == 10L })
                listener.fragment.clearWeight()
            else if (this.view.findViewById<GridView>(ViewIds.id.gv_type).adapter.let { (it as TypeAdapter).data[position].id == 11L })
                listener.fragment.clearWeight()

        }
        listener.fragment.mItemType = this.view.findViewById<GridView>(ViewIds.id.gv_type).adapter.let { (it as TypeAdapter).data[position] }
        listener.fragment.updateItemTypeText()
        listener.fragment.judgeSubmit()
        // The flag is reset before dismissing so the dismiss handler runs the fragment's input
        // check.
        listener.backPressed.element = false
        dialog.dismiss()
    }
}
