/*
 * Renders each signer category as an inflated TextView tag inside the flow layout.
 */
package com.velmebex.express.delivery

import android.view.View
import android.widget.TextView
import com.velmebex.express.configuration.data.ConfigItem
import com.velmebex.widget.flowlayout.FlowLayout
import com.velmebex.widget.flowlayout.TagAdapter

/**
 * 签收人种类适配器
 */
class SignerTagAdapter(data: List<Any>, private val fragment: SignerFragment) :
    TagAdapter<Any>(data) {

    override fun getView(parent: FlowLayout, position: Int, t: Any): View {

        return (View.inflate(
            fragment.context,
            R.layout.item_signer,
            null
        ) as TextView).apply {
            // The cast assumes every item is a ConfigItem; any other type throws
            // ClassCastException.
            text = (t as ConfigItem).text
        }
    }
}
