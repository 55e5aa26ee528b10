/*
 * Envelope entry for the adapter list, compared and hashed only by its three dimensions.
 */
package com.velmebex.express.weight.adapter

data class EnvelopBean(
    val image: Int,
    val name: String,
    var isChecked: Boolean,
    val length: Int = 1,
    val height: Int = 1,
    val width: Int = 1,
    val id: Int
) : BaseItem(ItemType.NOMAL) {
    override fun equals(other: Any?): Boolean {
        val o: EnvelopBean? = other as? EnvelopBean
        return o != null && width == o.width && length == o.length && height == o.height
    }

    /**
     * Example: length 2, height 3, width 4 gives 31*65+4 = 2019.
     */
    override fun hashCode(): Int = 31 * (31 * length + height) + width
}
