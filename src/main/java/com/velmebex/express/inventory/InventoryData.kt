/*
 * Holds one inventory check result. Two records count as equal when their parcel numbers match
 * ignoring letter case, and the fragment relies on this to keep duplicates out of its list.
 */
package com.velmebex.express.inventory

data class InventoryData(
    /*
     *本次盘点结果：null=未盘点；true=盘点成功；false=盘点失败
     */
    val inventory_success: Boolean?,

    /*
     * 盘点结果描述
     */
    val inventory_text: String,
    /*
     * 包裹状态描述
     */
    val parcel_state_text: String,
    var pno: String?
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as InventoryData
        // For example, pno "ab12" equals "AB12", and two null pnos are also equal.
        if (pno?.toUpperCase() != other.pno?.toUpperCase()) return false
        return true
    }

    override fun hashCode(): Int {
        return pno?.toUpperCase()?.hashCode() ?: 0
    }
}
