/*
 * Opens a bottom dialog that lists the given ConfigItem types in a grid, and builds a new dialog
 * on every click. The backPressed Ref.BooleanRef is shared with the dialog's handlers: the close
 * icon sets it true, picking an item sets it false, and the dismiss handler reads it to decide
 * whether to run the input check.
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

class ShowTypeDialogListener(val fragment: DeviceLabelOrderFragment, val list: List<ConfigItem>, val backPressed: Ref.BooleanRef) :
        View.OnClickListener {

    override fun onClick(v: View?) {
        fragment.hideSoftInput()
        val dialogView = BottomDialog(fragment._mActivity)
        // The back key and outside touches cannot close it, so only the close icon or an item pick
        // does, and both set the flag first.
        dialogView.setCancelable(false)
        val view = LayoutInflater.from(dialogView.context).inflate(R.layout.type_view, null)
        view.findViewById<GridView>(ViewIds.id.gv_type).adapter = TypeAdapter(list)
        view.findViewById<GridView>(ViewIds.id.gv_type).onItemClickListener = TypeItemClickListener(dialogView, view, this)
        view.findViewById<ImageView>(ViewIds.id.tv_back).setOnClickListener(DialogCloseListener(dialogView, this))
        dialogView.setContentView(view)
        dialogView.show()
        dialogView.setOnDismissListener(DialogDismissListener(this))
    }
}
