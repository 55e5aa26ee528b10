/*
 * Holds one guide row's number, district and address, with a custom toString label.
 */
package com.velmebex.express.main.task.reorder.delivery

data class GuideItem(val no: Int, val district: String, val address: String) {
    override fun toString() = "SimpleDeliveryTaskData(no=$no, district=$district, address=$address)"
}
