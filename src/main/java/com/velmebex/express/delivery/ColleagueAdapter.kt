/*
 * Builds one tag view per colleague for a flow layout. TagAdapter receives the second list as its
 * items, and getView inflates item_collegue with the fragment's context, then fills in that item's
 * id and name.
 */
package com.velmebex.express.delivery

import android.view.View
import android.widget.TextView
import com.velmebex.express.courier.R
import com.velmebex.express.task.data.ColleagueData
import com.velmebex.widget.flowlayout.FlowLayout
import com.velmebex.widget.flowlayout.TagAdapter

class ColleagueAdapter(dataList: List<ColleagueData>, datas: List<ColleagueData>,private val fragment: TransferOrderFragment
) : TagAdapter<Any>(datas) {
    override fun getView(parent: FlowLayout, position: Int, t: Any): View {
        val inflate = View.inflate(fragment.context, R.layout.item_collegue, null)
        // Items arrive as Any, so a non-ColleagueData item would throw ClassCastException here.
        val data = t as ColleagueData
        inflate.findViewById<TextView>(R.id.colleague_id).text = data.id.toString()
        inflate.findViewById<TextView>(R.id.colleague_name).text = data.name
        return inflate
    }

}
