/*
 * Request body that pairs a ticket id, ticket type and phone with a list of call records.
 */
package com.velmebex.express.task.data

data class UploadCallRecordBody(val ticket_id: Int, val ticket_type: Int, val phone: String, val info_list: List<CallRecordTypeData>)
