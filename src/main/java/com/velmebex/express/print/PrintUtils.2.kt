package com.velmebex.express.print

import com.velmebex.core.util.prefs.PrefsUtils
import com.velmebex.express.report.ReportPrintBody
import com.velmebex.express.user.UserDataServiceFileImpl
import com.velmebex.express.util.DateUtils2
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs on a background coroutine and returns at once. Each call counts one print event for today,
 * this business type and this store, kept as a JSON list under "report_batch".
 */
fun saveReportData(business_type: Int, use_amount: Int = 1) {
  GlobalScope.launch {
    withContext(Dispatchers.IO) {
      UserDataServiceFileImpl.instance.userInfo?.let {
        // Stores with store_category 6 record nothing.
        if (it.store_category == 6) {
          return@withContext
        }
      }
      val reportBody = ReportPrintBody(
        DateUtils2.getDay(DateUtils2.todayMilles / 1000),
        0,
        UserDataServiceFileImpl.instance.userInfo?.store_id,
        business_type,
        "FEX00180",
        use_amount
      )
      val reportList: List<ReportPrintBody> =
        Gson().fromJson<List<ReportPrintBody>>(
          PrefsUtils.getAnyObject("report_batch", String::class.java),
          object : TypeToken<List<ReportPrintBody>>() {}.type
        )?.apply {
          // An existing entry for the same day, business type and store has its usage_amount
          // incremented. Otherwise reportBody, carrying use_amount, is appended.
          this.find {
            it.report_date == DateUtils2.getDay(DateUtils2.todayMilles / 1000)
              && it.business_type == business_type
              && it.store_id == UserDataServiceFileImpl.instance.userInfo?.store_id
          }?.run {
            this.usage_amount += 1
          } ?: (this as? MutableList<ReportPrintBody>)?.add(reportBody)
        } ?: mutableListOf(reportBody)
      PrefsUtils.saveAnyObject("report_batch", Gson().toJson(reportList))
    }
  }
}
