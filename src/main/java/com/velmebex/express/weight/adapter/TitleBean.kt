/*
 * Top-level title row; equality compares only the title, which stays mutable after creation.
 */
package com.velmebex.express.weight.adapter

/**
 * 条目的一级标题栏数据
 *
 * @property title 标题
 */
data class TitleBean(var title:String):BaseItem(ItemType.TITLE){
    override fun equals(other: Any?): Boolean {
        return this===other||(other is TitleBean&&other.title==title)
    }
}
