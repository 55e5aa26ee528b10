/*
 * Fetches call records for a parcel or ticket id and maps them to ContactItems sorted newest
 * first. Each call builds a new Retrofit client on the shared OkHttp client with Gson and the call
 * URL. Only a response code of 1 counts as success. Any other code, a null result or an empty list
 * gives an empty list.
 */
package com.velmebex.express.delivery.basetag

import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.ResponseListData
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.call.ContactTicketCategory
import com.velmebex.express.configuration.data.ContactItem
import com.velmebex.express.task.DeliverTaskService
import com.velmebex.express.task.data.CallRecordData
import retrofit2.Retrofit

suspend fun BaseTagFragment.getServerCallHistory(pnoOrTicketId: String): List<ContactItem> {
    // awaitFlashResponse runs with its default flags here, so failures show up as a null or non-1
    // result and raise no toast.
    val result: ResponseListData<CallRecordData>? =
            Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build()
                    .create(DeliverTaskService::class.java)
                    .getCallRecord(
                            pnoOrTicketId,
                            if (getTicketType() == ContactTicketCategory.TICKET_DELIVERY) 2 else 1
                    )
                    .awaitFlashResponse()


    var phones: List<ContactItem> = emptyList<ContactItem>()
    val datas: List<CallRecordData>? = if (result?.code == 1) result.data else null

    if (datas != null && datas.isNotEmpty())
        phones =
                phones +
                        datas.map {
                            // The third constructor argument is fixed at 0L, and hangup_type is
                            // copied here, which the transfer history leaves out.
                            ContactItem(
                                    it.phone,
                                    it.start_time,
                                    0L,
                                    duration = it.call_duration,
                                    diabolo_duration = it.diabolo_duration,
                                    type = it.call_type,
                                    hangup_type = it.hangup_type,
                                    staff_info_id = it.staff_info_id,
                                    position_category = it.position_category
                            )
                        }

    // sortedWith returns a new, stable sorted list, so equal start times keep server order. For
    // example, start times 100, 300, 200 become 300, 200, 100.
    phones = phones.sortedWith(StartTimeComparator())

    return phones
}
