/*
 * View-type codes that DialogAdapter.getItemViewType returns, one per row kind.
 */
package com.velmebex.express.weight.adapter

//列表条目类型
object ItemType {
val NOMAL = 0
val TITLE = 1
val SUBTITLE = 2
val ENVELOP = 3
val TEXTSIZE = 4
}
