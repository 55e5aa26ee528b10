/*
 * Fills an Anko alert with a custom view that lists pickup addresses. It inflates a layout, sets
 * its title, fills its list through PickupAdapter and hides its cancel control. A tap on a row is
 * handled by AddressItemClickListener.
 */
package com.velmebex.express.bigbar

import android.content.DialogInterface
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.velmebex.express.bigbar.adapter.PickupAdapter
import com.velmebex.express.courier.R
import com.velmebex.express.task.data.PickupData
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AlertBuilder

internal class AddressListShowLambda(private val fragment: BaseQuickFragment, private val data: List<PickupData>, private val dialog: Ref.ObjectRef<DialogInterface>): (AlertBuilder<out DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        val view = LinearLayout.inflate(fragment.context, R.layout.choose_rejectreason_view, null)
        val reason_title = view.findViewById<TextView>(R.id.titleHint)
        reason_title.text = fragment.getString(R.string.choose_task_address)
        view.findViewById<ListView>(R.id.rejectReasonList).adapter = PickupAdapter(data)
        view.findViewById<TextView>(R.id.cancelChoose).visibility = View.GONE
        // The listener reads the dialog reference only when a row is tapped, so the reference can
        // be filled after this lambda returns, once the alert has been built.
        view.findViewById<ListView>(R.id.rejectReasonList).onItemClickListener = AddressItemClickListener(dialog, data, fragment)
        builder.customView = view
    }
}
