/*
 * Stores the tapped type as the fragment's typeItem, shows its text in the type tab and closes the
 * dialog.
 */
package com.velmebex.express.claim_parcel

import android.view.View
import android.widget.AdapterView
import com.velmebex.express.configuration.data.ConfigItem
import com.velmebex.express.pickup.adapter.TypeAdapter
import com.velmebex.widget.dialog.BottomDialog
import kotlinx.android.synthetic.main.fragment_claim.*

class TypeItemClickListener(
        private val dialog: BottomDialog,
        private val adapter: TypeAdapter,
        private val clickListener: TypeClickListener
) : AdapterView.OnItemClickListener {

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        clickListener.fragment.typeItem = adapter.data[position] as ConfigItem
        clickListener.fragment.tab_type.tvMiddle.text = clickListener.fragment.typeItem!!.text
        // Type is required for confirm, so setting it re-runs the enable check.
        clickListener.fragment.judgeEnable()
        dialog.dismiss()
    }
}
