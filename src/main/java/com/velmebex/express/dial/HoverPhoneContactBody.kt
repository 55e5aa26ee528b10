/*
 * Body for hoverPhoneContact, holding the parcel number, report time and call-record form.
 */
package com.velmebex.express.dial

import com.velmebex.express.task.data.CallRecordTypeData

data class HoverPhoneContactBody(val pno: String,
                                 val report_at: String,
                                 val form: CallRecordTypeData)
