/*
 * Box size entry compared and hashed by width, length and height only, ignoring image, id and
 * check flag.
 */
package com.velmebex.express.weight.adapter

data class SizeBean (val width:Int,
                     val length:Int,
                     val height:Int,
                     val image:Int,
                     var isChecked:Boolean,
                     var id:Int?
) : BaseItem(ItemType.NOMAL){
    override fun equals(other: Any?): Boolean {
        val o: SizeBean? = other as? SizeBean
        return o != null && width == o.width && length == o.length && height == o.height
    }

    /**
     * Width 1, length 2, height 3 gives 33*31+3 = 1026.
     */
    override fun hashCode(): Int = (width * 31 + length) * 31 + height
}
