/*
 * Stores the tapped flow option as the fragment's mDirectionData, shows its text in the direction
 * tab and closes the dialog. It does not call judgeEnable, because direction is not one of the
 * fields that check requires.
 */
package com.velmebex.express.claim_parcel

import android.view.View
import android.widget.AdapterView
import com.velmebex.express.configuration.data.ConfigItem
import com.velmebex.express.pickup.adapter.TypeAdapter
import com.velmebex.widget.dialog.BottomDialog
import kotlinx.android.synthetic.main.fragment_claim.*

class DirectionItemClickListener(
        private val dialog: BottomDialog,
        private val adapter: TypeAdapter,
        private val clickListener: DirectionClickListener
) : AdapterView.OnItemClickListener {
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        clickListener.fragment.mDirectionData = adapter.data[position] as ConfigItem
        clickListener.fragment.tab_direction.tvMiddle.text = (adapter.data[position] as ConfigItem).text
        dialog.dismiss()
    }
}
