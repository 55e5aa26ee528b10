/*
 * Looks up cached delivery and pickup tasks from the app config's mAppData by phone number or
 * parcel number, and turns each match into a DialTaskData. Deliveries are tagged 2 and pickups 1.
 * The phone search runs on Dispatchers.Default and returns matches according to the ticket
 * category. The parcel search checks deliveries only and returns the first match.
 */
package com.velmebex.express.main.dial

import com.velmebex.core.app.ExpressApplication
import com.velmebex.express.call.ContactTicketCategory
import com.velmebex.express.core.AppConfigImp
import com.velmebex.express.dial.DialTaskData
import com.velmebex.express.task.data.DeliveryData
import com.velmebex.express.task.data.PickupData
import com.velmebex.express.util.getFilterPhone
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object TaskCache {

    suspend fun searchTaskByPhone(phoneNumber: String, contactTicketCategory: ContactTicketCategory): List<DialTaskData> =
        withContext(coroutineContext + Dispatchers.Default) {
            // A safe cast: if mConfig is not an AppConfigImp, mAppData is null and every category
            // below returns an empty list.
            val mAppData = (ExpressApplication.instance().mConfig as? AppConfigImp)?.mAppData
            val dTask = mAppData?.delivery?.let { deliveryList ->
                with(CopyOnWriteArrayList<DeliveryData>(deliveryList)) {
                    filter {
                        // Stored numbers are normalized with getFilterPhone but phoneNumber is
                        // not, and either the mobile or the home phone may match; a null home
                        // phone is treated as an empty string.
                        getFilterPhone(it.dst_phone).equals(phoneNumber, true) || getFilterPhone(it.dst_home_phone ?: "")
                            .equals(phoneNumber, true)
                    }.map { deliveryData ->
                        DialTaskData(
                            deliveryData.id,
                            deliveryData.pno,
                            deliveryData.recent_pno,
                            deliveryData.pno_display,
                            2,
                            deliveryData.dst_phone,
                            deliveryData.dst_home_phone
                        )
                    }
                }
            }
            val pTask = mAppData?.pickup?.let { pickupList ->
                with(CopyOnWriteArrayList<PickupData>(pickupList)) {
                    filter {
                        // Pickup phones are compared raw, without getFilterPhone, and pickup
                        // entries carry empty parcel numbers and home phone.
                        it.src_phone.equals(phoneNumber, true)
                    }.map { pickupData ->
                        DialTaskData(
                            pickupData.id,
                            "",
                            "",
                            "",
                            1,
                            pickupData.src_phone,
                            ""
                        )
                    }
                }
            }
            // Each single category returns its own matches, or an empty list if its source list
            // was missing. TICKET_BOTH puts deliveries before pickups. Any other category yields
            // an empty list.
            when (contactTicketCategory) {
                ContactTicketCategory.TICKET_DELIVERY -> {
                    dTask?.let {
                        return@withContext it
                    } ?: listOf()
                }
                ContactTicketCategory.TICKET_PICKUP -> {
                    pTask?.let {
                        return@withContext  it
                    } ?: listOf()
                }
                ContactTicketCategory.TICKET_BOTH -> {
                    mutableListOf<DialTaskData>().apply {
                        dTask?.let {
                            addAll(it)
                        }
                        pTask?.let {
                            addAll(it)
                        }
                    }
                }
                else -> listOf()
            }
        }

    /**
     * Runs on the caller's context with no dispatcher switch. It matches recent_pno or pno
     * ignoring case and keeps only the first matching delivery.
     */
    suspend fun searchTaskByPno(pno: String): DialTaskData? =
        (ExpressApplication.instance().mConfig as? AppConfigImp)?.mAppData?.delivery
            ?.filter {
                it.recent_pno.equals(pno, true) || it.pno.equals(pno, true)
            }?.let {
                if (it.isNullOrEmpty()) null
                else {
                    with(it.first()) {
                        DialTaskData(id, this.pno, recent_pno, pno_display, 2, dst_phone, dst_home_phone)
                    }
                }
            }
}
