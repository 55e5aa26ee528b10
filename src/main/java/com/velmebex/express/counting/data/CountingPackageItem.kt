/*
 * Data for one counted package. equals and hashCode compare all four string fields, so the adapter
 * treats two items as the same only when pno, staff name, store id and store name all match.
 */
package com.velmebex.express.counting.data

/**
 * 清点包裹项数据模型
 * @param pno 包裹号
 * @param staff_info_name 员工姓名
 * @param store_id 网点id
 * @param store_name 网点名称
 */
data class CountingPackageItem(
    val pno: String,
    val staff_info_name: String,
    val store_id: String,
    val store_name: String
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as CountingPackageItem

        if (pno != other.pno) return false
        if (staff_info_name != other.staff_info_name) return false
        if (store_id != other.store_id) return false
        if (store_name != other.store_name) return false

        return true
    }

    override fun hashCode(): Int {
        // Each field's hash is folded in with a factor of 31, in the same field order that equals
        // checks.
        var result = pno.hashCode()
        result = 31 * result + staff_info_name.hashCode()
        result = 31 * result + store_id.hashCode()
        result = 31 * result + store_name.hashCode()
        return result
    }
}
