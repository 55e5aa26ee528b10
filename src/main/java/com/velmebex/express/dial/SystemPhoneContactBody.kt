/*
 * Body for systemPhoneContact, holding an optional staff id, the report time and the call-record
 * form.
 */
package com.velmebex.express.dial

import com.velmebex.express.task.data.CallRecordTypeData

data class SystemPhoneContactBody(val staff_info_id: Long?,
                                  val report_at: String,
                                  val form: CallRecordTypeData)
