/*
 * Forwards the real-number lookup, the phone-contact call and the parcel scan unchanged to the
 * injected DialDataSource, as suspend functions with its return types.
 */
package com.velmebex.express.dial.repository

import com.velmebex.express.dial.HoverPhoneContactBody
import com.velmebex.express.dial.datasource.DialDataSource

class DialRepository constructor(private var dataSource: DialDataSource) {
    suspend fun getRealNumber(phone: String) = dataSource.getRealNumber(phone)

    suspend fun hoverPhoneContact(body: HoverPhoneContactBody) = dataSource.hoverPhoneContact(body)

    suspend fun parcelScan(parcelNumber: String) = dataSource.parcelScan(parcelNumber)
}
