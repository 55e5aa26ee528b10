/*
 * Closes the dialog held in the shared reference, then hands the tapped row's PickupData to the
 * fragment's pickupClick.
 */
package com.velmebex.express.bigbar

import android.content.DialogInterface
import android.view.View
import android.widget.AdapterView
import com.velmebex.express.task.data.PickupData
import kotlin.jvm.internal.Ref

internal class AddressItemClickListener(private val dialog: Ref.ObjectRef<DialogInterface>, private val data: List<PickupData>, private val fragment: BaseQuickFragment): AdapterView.OnItemClickListener {
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Dismissal comes first, and the ?. skips it while the reference is still empty.
        dialog.element?.dismiss();fragment.pickupClick(data[position])
    }
}
