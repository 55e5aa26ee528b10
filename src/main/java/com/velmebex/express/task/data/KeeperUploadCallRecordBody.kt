/*
 * Pairs one pno with a list of CallRecordTypeData entries.
 */
package com.velmebex.express.task.data

data class KeeperUploadCallRecordBody(
    val pno:String,
    val info_list:List<CallRecordTypeData>
)
