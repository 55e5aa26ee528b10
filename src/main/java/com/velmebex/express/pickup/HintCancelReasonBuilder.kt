/*
 * Builds the sub-reason dialog as a two-column grid listing markList, with one listener for the
 * close icon and one for taps on an item. Both listeners read fragment, alertDialog, markList and
 * mark from this builder. A tap stores mark plus the chosen item's id in the fragment, while close
 * only clears the choice.
 */
package com.velmebex.express.pickup

import android.content.DialogInterface
import android.view.LayoutInflater
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.express.configuration.data.ConfigItem
import com.velmebex.express.courier.R
import com.velmebex.express.pickup.adapter.CancelDetailAdapter
import com.velmebex.express.courier.R.id as ViewIds
import org.jetbrains.anko.AlertBuilder
import kotlin.jvm.internal.Ref

/**
 * fragment中弹出的二级原因提示弹窗
 */
class HintCancelReasonBuilder (val fragment: PickupCancelMarkFragment,
                               val alertDialog:Ref.ObjectRef<DialogInterface?>,
                               val markList:List<ConfigItem>?,
                               val mark:ConfigItem):(AlertBuilder<out DialogInterface>) -> Unit{

    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        val view = LayoutInflater.from(fragment.context).inflate(R.layout.hint_cancel_detail_view,null)
        with(builder){
            view.findViewById<ImageView>(ViewIds.closeDialog).setOnClickListener(CancelDetailCloseListener(this@HintCancelReasonBuilder))
            // There are two spans per row, so six reasons fill three rows.
            view.findViewById<RecyclerView>(ViewIds.cancel_detail_rv).layoutManager = GridLayoutManager(fragment.context,2)
            val adapter = CancelDetailAdapter()
            view.findViewById<RecyclerView>(ViewIds.cancel_detail_rv).adapter = adapter
            // When markList is null, the adapter gets no data and the grid stays empty.
            markList?.let { adapter.updateData(it) }
            adapter.setOnItemClickListener(CancelDetailItemClickListener(this@HintCancelReasonBuilder))
            customView = view
        }
    }
}
