/*
 * Holds a pno and, on invoke, asks the delivery service for the items matching it.
 */
package com.velmebex.express.delivery

import com.velmebex.express.helper.DeliveryHelper

class AddressErrorEnableLocalCallHistory(private val pno: String) {
    fun invoke() = DeliveryHelper.deliveryService.queryItemsByPno(pno)
}
