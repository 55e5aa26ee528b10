/*
 * Second-level title row; equal to another SubTitleBean exactly when titles match.
 */
package com.velmebex.express.weight.adapter

/**
 * 条目次级的标题栏数据
 *
 * @property title 标题
 */
data class SubTitleBean(val title:String):BaseItem(ItemType.SUBTITLE){
    override fun equals(other: Any?): Boolean {
        return this === other || (other is SubTitleBean&&title==other.title)
    }
}
