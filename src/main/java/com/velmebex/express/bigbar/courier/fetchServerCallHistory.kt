/*
 * Fetches server call records for a parcel or ticket id and turns them into contact items sorted
 * newest first. A Retrofit service is built on each call over the shared OkHttp client, and the
 * record type sent is 2 for delivery tickets and 1 otherwise. A null response, a code other than 1
 * or empty data all yield an empty list.
 */
package com.velmebex.express.bigbar.courier

import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.ResponseListData
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.call.ContactTicketCategory
import com.velmebex.express.configuration.data.ContactItem
import com.velmebex.express.task.DeliverTaskService
import com.velmebex.express.task.data.CallRecordData

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * 使用[pnoOrTicketId]查询服务器拨打记录
 * @return List<ContactItem>
 */
internal suspend fun fetchServerCallHistory(
  fragment: DeliveredFragment,
  pnoOrTicketId: String?
): List<ContactItem> {
  // A null id is sent as an empty string.
  val result = Retrofit.Builder()
      .client(OKHttpWrapper.getClientInstance())
      .addConverterFactory(GsonConverterFactory.create())
      .baseUrl(fetchCallUrl())
      .build()
      .create(DeliverTaskService::class.java)
      .getCallRecord(
      pnoOrTicketId ?: "",
      if (fragment.getTicketType() == ContactTicketCategory.TICKET_DELIVERY)
        2
      else
        1
  ).awaitFlashResponse<ResponseListData<CallRecordData>>()?.takeIf {
    // Only code 1 counts as success; any other code leaves result null.
    it.code == 1
  }?.data
  var callHistories = emptyList<ContactItem>()
  if (null != result && result.isNotEmpty()) {
    val children = mutableListOf<ContactItem>()
    result.forEach {
      // The record carries no end time, so end_time is set to 0.
      children.add(
          ContactItem(
              number = it.phone,
              start_time = it.start_time,
              end_time = 0L,
              duration = it.call_duration,
              diabolo_duration = it.diabolo_duration,
              type = it.call_type,
              staff_info_id = it.staff_info_id,  // 員工id
              position_category = it.position_category
          )
      )
    }
    callHistories = callHistories + children
  }
  // For example, start times 5, 9 and 7 come back ordered 9, 7, 5.
  return callHistories.sortedWith(StartTimeDescComparator())
}
