/*
 * Loads transferred-call records for a parcel or ticket id and maps them to ContactItems sorted
 * newest first. awaitFlashResponse is told to throw on unhandled errors and on I/O failures. A
 * FlashErrorResponse shows its message in a toast, and an IOException shows the
 * network-unreachable toast. Both toasts are posted to the UI thread. Every failure, a non-1 code
 * or an empty list ends as an empty list, so callers never receive null.
 */
package com.velmebex.express.delivery.basetag

import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.ResponseListData
import com.velmebex.core.net.call.FlashErrorResponse
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.configuration.data.ContactItem
import com.velmebex.express.task.DeliverTaskService
import com.velmebex.express.task.data.CallRecordData
import java.io.IOException
import retrofit2.Retrofit

suspend fun BaseTagFragment.getTransferCallHistory(pnoOrTicketId: String): List<ContactItem> {
    return try {
        val result: ResponseListData<CallRecordData>? =
                Retrofit.Builder()
                        .client(OKHttpWrapper.getClientInstance())
                        .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                        .baseUrl(fetchCallUrl())
                        .build()
                        .create(DeliverTaskService::class.java)
                        .getTransferCallRecord(pnoOrTicketId)
                        .awaitFlashResponse(throwOnUnhandled = true, throwOnIo = true)

        var phones: List<ContactItem> = emptyList()
        val datas: List<CallRecordData>? = if (result?.code == 1) result.data else null

        if (datas != null && datas.isNotEmpty())
            phones =
                    phones +
                            datas.map {
                                // hangup_type is not passed, so it takes ContactItem's default
                                // value.
                                ContactItem(
                                        it.phone,
                                        it.start_time,
                                        0L,
                                        duration = it.call_duration,
                                        diabolo_duration = it.diabolo_duration,
                                        type = it.call_type,
                                        staff_info_id = it.staff_info_id,
                                        position_category = it.position_category
                                )
                            }
        // The sorted copy is the value of the try expression; sortedWith leaves phones itself
        // unchanged.
        phones.sortedWith(ContactStartTimeComparator())
    } catch (error: FlashErrorResponse) {
        // activity is null once the fragment is detached, and then no toast appears.
        activity?.runOnUiThread(FailureToastRunnable(this, error))
        // Returning null here lets the trailing elvis turn the failure into an empty list.
        null
    } catch (e: IOException) {
        activity?.runOnUiThread(NetworkUnreachableToastRunnable(this))
        null
    } ?: emptyList()
}
