/*
 * Turns report order types into FlowLayout tags by inflating item_signer as a TextView that shows
 * each type's title.
 */
package com.velmebex.express.issue.adapter

import android.content.Context
import android.view.View
import android.widget.TextView
import com.velmebex.express.courier.R
import com.velmebex.express.reportissue.ReportOrderType
import com.velmebex.widget.flowlayout.FlowLayout
import com.velmebex.widget.flowlayout.TagAdapter

class ReasonTagAdapter(private val context: Context, datas: List<ReportOrderType>) : TagAdapter<Any>(datas) {

    override fun getView(parent: FlowLayout, position: Int, item: Any): View {
        val textView = View.inflate(context, R.layout.item_signer, null) as TextView
        // Every item must be a ReportOrderType, because it is cast before its title is read.
        textView.text = (item as ReportOrderType).title
        return textView
    }

}
