/*
 * Titled size option compared and hashed by its dimensions alone, so title and check flag never
 * affect equality.
 */
package com.velmebex.express.weight.adapter

data class SizeTextBean (val title:String,val width:Int,val length:Int,val height:Int,var isChecked:Boolean):BaseItem(ItemType.NOMAL){
    override fun equals(other: Any?): Boolean {
        val o: SizeTextBean? = other as? SizeTextBean
        return o != null && width == o.width && length == o.length && height == o.height
    }

    override fun hashCode(): Int = (width * 31 + length) * 31 + height
}
