/*
 * A singleton drives a CPCL label printer for several receipt layouts, and a top-level function
 * keeps a running tally of print usage in preferences. Every print method makes a new
 * PrintPP_CPCL_SELF and connects with the name and address held in ConfigurationReader. On success
 * it hands the connection to a layout routine. If that routine throws, the method disconnects and
 * shows a long toast on the UI thread. If the connection fails, the stored printer name and
 * address are overwritten with empty strings. The two logo bitmaps are decoded once, when the
 * singleton is created, and are reused by every layout that takes them. saveReportData merges
 * counts into a JSON list kept in preferences, working on a background coroutine.
 */
package com.velmebex.express.print

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.Toast
import com.velmebex.core.app.ExpressApplication
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.call.FlashErrorResponse
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.resources.R
import com.velmebex.express.configuration.ConfigurationReader
import com.velmebex.express.funds.data.MaterialSellDetail
import com.velmebex.express.print.receipt.printTypeFivePickReturn
import com.velmebex.express.print.receipt.printTypeFourPickReturn
import com.velmebex.express.print.receipt.printTypeSixPickReturn
import com.velmebex.express.report.ReportService
import com.velmebex.express.report.SnReportBody
import com.velmebex.express.task.data.ParcelData
import com.velmebex.express.task.data.PickupData
import com.velmebex.express.task.data.PickupDetailData
import com.velmebex.express.task.data.PrintParamsData
import com.velmebex.express.task.data.TypeFivePrintInfo
import com.velmebex.express.task.data.TypeFourPrintInfo
import com.velmebex.express.task.data.TypeSixPrintParcelData
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.jetbrains.anko.runOnUiThread
import retrofit2.Retrofit
import com.velmebex.core.util.prefs.PrefsUtils
import com.velmebex.express.report.ReportPrintBody
import com.velmebex.express.user.UserDataServiceFileImpl
import com.velmebex.express.util.DateTimeUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.withContext

/**
 * The constructor is private, so the only instance is Holder.INSTANCE, which is created the first
 * time instance is read.
 */
class PrintUtils private constructor() {
    companion object {
        const val CHOOSE_BLUE = 12321
        /**
         * This has the same value as the literal key used by saveReportData, so renaming one
         * without the other would make reads and writes use different stored lists.
         */
        const val REPORT_BATCH = "report_batch"
        val instance: PrintUtils by lazy { Holder.INSTANCE }
    }

    private object Holder {
        val INSTANCE = PrintUtils()
    }

    /**
     * Only print() uses this layout helper. The same object is reused across calls.
     */
    private val printInstance = PrintType()
    /**
     * The application context is used for resources and toasts. It must already exist before
     * instance is first read, because init decodes bitmaps from its resources.
     */
    val mContext: Context = ExpressApplication.instance()
    /**
     * Both bitmaps are assigned in init. They are then passed unchanged to each print that places
     * logos.
     */
    private val postBitmap: Bitmap
    private val ttcBitmap: Bitmap

    /**
     * Builds a Retrofit client on every call, with the shared OkHttp client, a Gson converter and
     * the base URL from fetchCallUrl, then asks for tax info by data.id. It returns the payload
     * only when the response code is 1. A null response or any other code gives null, and
     * awaitFlashResponse is left to throw on errors.
     */
    internal suspend fun getTaxData(context: CoroutineContext, data: PickupData): PrintTaxData? {
        return context.plus(Dispatchers.IO).let {
            Retrofit.Builder()
                .client(OKHttpWrapper.getClientInstance())
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .baseUrl(fetchCallUrl())
                .build()
                .create(PrintService::class.java)
                .getTaxInfo(data.id)
                .awaitFlashResponse()?.takeIf { it.code == 1 }?.data
        }
    }

    /**
     * Runs once, together with the singleton. An inSampleSize of 1 decodes the second logo at full
     * resolution, with no subsampling.
     */
    init {
        postBitmap = BitmapFactory.decodeResource(
            mContext.resources,
            R.drawable.post_logo
        )
        ttcBitmap = BitmapFactory.decodeResource(mContext.resources, R.drawable.ctt, BitmapFactory.Options().apply {
            this.inSampleSize = 1
        })
    }

    /**
     * Returns true only after connecting and printing without an exception. data1.isShowThird and
     * data.speed_enabled are passed straight through to PrintType.printOrder.
     */
    suspend fun print(data: ParcelData, data1: PrintParamsData): Boolean {
        val pp_c = PrintPP_CPCL_SELF()
        return if (pp_c.connect(ConfigurationReader.name, ConfigurationReader.address)) {
            // The serial number is read right after a successful connect, and the background
            // report captures it.
            val sn = pp_c.sn
            // Report the printer's serial number in the background; failures are ignored
            GlobalScope.launch {
                try {
                    Retrofit.Builder()
                        .client(OKHttpWrapper.getClientInstance())
                        .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                        .baseUrl(fetchCallUrl())
                        .build()
                        .create(ReportService::class.java)
                        .reportCallRecord(SnReportBody(sn))
                        .awaitFlashResponse(false, true, true)
                } catch (e: FlashErrorResponse) {
                } catch (e: Exception) {
                }
            }
            try {
                printInstance.printOrder(
                    pp_c,
                    data,
                    mContext,
                    postBitmap,
                    ttcBitmap,
                    data1.isShowThird,
                    data.speed_enabled
                )
                true
            } catch (e: Exception) {
                // On a layout failure the connection is closed before the toast is shown, and
                // false is returned.
                e.printStackTrace()
                pp_c.disconnect()
                // Toasts must be shown on the main thread, and this suspend function may be
                // running elsewhere.
                mContext.runOnUiThread {
                    Toast.makeText(
                        mContext,
                        mContext.resources.getString(R.string.hint_print_fail),
                        Toast.LENGTH_LONG
                    ).show()
                }
                false
            }

        } else {
            mContext.runOnUiThread {
                Toast.makeText(
                    mContext,
                    mContext.resources.getString(R.string.print_link_fail),
                    Toast.LENGTH_LONG
                ).show()
            }
            // A failed connect clears the saved printer, so ConfigurationReader now holds empty
            // strings for it.
            ConfigurationReader.updateBt("", "")
            false
        }
    }

    /**
     * Looks up tax data before printing the pick list. Because the lookup sits inside the try, a
     * network exception ends in the same failure toast and false result as a print error.
     */
    suspend fun printKAReturn(
        data: PickupData,
        list: ArrayList<ParcelData>,
        pickupDetailData: PickupDetailData?
    ): Boolean {
        val pp_c = PrintPP_CPCL_SELF()
        return if (pp_c.connect(ConfigurationReader.name, ConfigurationReader.address)) {
            try {
                // Passes the calling coroutine's context. A null result still goes on to
                // printKAPickList.
                val taxData = getTaxData(coroutineContext, data)
                printKAPickList(pp_c, data, list, pickupDetailData, taxData)
                true
            } catch (e: Exception) {
                e.printStackTrace()
                pp_c.disconnect()
                mContext.runOnUiThread {
                    Toast.makeText(mContext, mContext.resources.getString(R.string.hint_print_fail), Toast.LENGTH_LONG).show()
                }
                false
            } finally {
                // Runs after both the success path and the catch path, so this method always
                // disconnects once connected.
                pp_c.disconnect()
            }
        } else {
            mContext.runOnUiThread {
                Toast.makeText(
                    mContext,
                    mContext.resources.getString(R.string.print_link_fail),
                    Toast.LENGTH_LONG
                ).show()
            }
            ConfigurationReader.updateBt("", "")
            false
        }
    }

    /**
     * Not a suspend function. Unlike print(), it does not report the printer serial number.
     */
    fun printMaterialReturn(materialData: MaterialSellDetail): Boolean {
        val pp_c = PrintPP_CPCL_SELF()
        if (pp_c.connect(ConfigurationReader.name, ConfigurationReader.address)) {
            try {
                // The package-qualified name selects the top-level function with this name rather
                // than this one-argument member.
                com.velmebex.express.print.printMaterialReturn(
                    pp_c,
                    materialData,
                    mContext
                )
                return true
            } catch (e: Exception) {
                pp_c.disconnect()
                mContext.runOnUiThread {
                    Toast.makeText(
                        mContext,
                        mContext.resources.getString(R.string.hint_print_fail),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        } else {
            mContext.runOnUiThread {
                Toast.makeText(
                    mContext,
                    mContext.resources.getString(R.string.print_link_fail),
                    Toast.LENGTH_LONG
                ).show()
            }
            ConfigurationReader.updateBt("", "")
        }
        // This is reached after a caught print error or after a failed connect.
        return false
    }

    /**
     * Uses T3PrintOrder's singleton instead of PrintType, and takes no isShowThird flag.
     */
    fun printT3Parcel(data: ParcelData): Boolean {
        val pp_c = PrintPP_CPCL_SELF()
        if (pp_c.connect(ConfigurationReader.name, ConfigurationReader.address)) {
            try {
                T3PrintOrder.instance.printParcelOrder(
                    pp_c,
                    data,
                    mContext,
                    postBitmap,
                    ttcBitmap,
                    data.speed_enabled
                )
                return true
            } catch (e: Exception) {
                pp_c.disconnect()
                mContext.runOnUiThread {
                    Toast.makeText(
                        mContext,
                        mContext.resources.getString(R.string.hint_print_fail),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

        } else {
            mContext.runOnUiThread {
                Toast.makeText(
                    mContext,
                    mContext.resources.getString(R.string.print_link_fail),
                    Toast.LENGTH_LONG
                ).show()
            }
            ConfigurationReader.updateBt("", "")
        }
        return false
    }

    /**
     * This method and the next two return nothing, so a caller learns of a failure only through
     * the toast.
     */
    fun printTypeFiveReturn(printData: TypeFivePrintInfo) {
        val pp_c = PrintPP_CPCL_SELF()
        if (pp_c.connect(ConfigurationReader.name, ConfigurationReader.address)) {
            try {
                printTypeFivePickReturn(pp_c, printData)
            } catch (e: Exception) {
                pp_c.disconnect()
                mContext.runOnUiThread {
                    Toast.makeText(
                        mContext,
                        mContext.resources.getString(R.string.hint_print_fail),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        } else {
            mContext.runOnUiThread {
                Toast.makeText(
                    mContext,
                    mContext.resources.getString(R.string.print_link_fail),
                    Toast.LENGTH_LONG
                ).show()
            }
            ConfigurationReader.updateBt("", "")
        }
    }

    fun printTypeFourReturn(printData: TypeFourPrintInfo) {
        val pp_c = PrintPP_CPCL_SELF()
        if (pp_c.connect(ConfigurationReader.name, ConfigurationReader.address)) {
            try {
                printTypeFourPickReturn(pp_c, printData)
            } catch (e: Exception) {
                pp_c.disconnect()
                mContext.runOnUiThread {
                    Toast.makeText(
                        mContext,
                        mContext.resources.getString(R.string.hint_print_fail),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        } else {
            mContext.runOnUiThread {
                Toast.makeText(
                    mContext,
                    mContext.resources.getString(R.string.print_link_fail),
                    Toast.LENGTH_LONG
                ).show()
            }
            ConfigurationReader.updateBt("", "")
        }
    }

    fun printTypeSixReturn(printData: TypeSixPrintParcelData) {
        val pp_c = PrintPP_CPCL_SELF()
        if (pp_c.connect(ConfigurationReader.name, ConfigurationReader.address)) {
            try {
                printTypeSixPickReturn(pp_c, printData)
            } catch (e: Exception) {
                pp_c.disconnect()
                mContext.runOnUiThread {
                    Toast.makeText(
                        mContext,
                        mContext.resources.getString(R.string.hint_print_fail),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        } else {
            mContext.runOnUiThread {
                Toast.makeText(
                    mContext,
                    mContext.resources.getString(R.string.print_link_fail),
                    Toast.LENGTH_LONG
                ).show()
            }
            ConfigurationReader.updateBt("", "")
        }
    }
}

/**
 * Runs on a background coroutine and returns at once. Each call counts use_amount print events for today,
 * this business type and this store, kept as a JSON list under "report_batch".
 */
fun saveReportData(business_type: Int, use_amount: Int = 1) {
  // Returns at once. withContext(Dispatchers.IO) moves the preference read and write and the Gson
  // work off the caller's thread.
  GlobalScope.launch {
    withContext(Dispatchers.IO) {
      // When the current user's store_category is 6, the labelled return leaves the IO block and
      // nothing is stored. With no user info, the tally goes ahead with a null store_id.
      UserDataServiceFileImpl.instance.userInfo?.let {
        if (it.store_category == 6) {
          return@withContext
        }
      }
      // DateTimeUtils.todayMilles is divided by 1000 before it reaches getDay. The same expression
      // is used again for matching below, so new and existing rows get the same date value.
      val reportBody = ReportPrintBody(
        DateTimeUtils.getDay(DateTimeUtils.todayMilles / 1000),
        0,
        UserDataServiceFileImpl.instance.userInfo?.store_id,
        business_type,
        "FEX00180",
        use_amount
      )
      // An existing row for the same date, business_type and store_id has its usage_amount raised
      // in place. Otherwise the new body is appended, but only if the parsed list is a
      // MutableList. With nothing stored, the fallback is a new list holding just the body.
      // Example: a stored row for today, type 3 and store 7 with usage 2 becomes usage 3 after
      // saveReportData(3). A later saveReportData(4, 2) appends a row with usage 2.
      val reportList: List<ReportPrintBody> =
        Gson().fromJson<List<ReportPrintBody>>(
          PrefsUtils.getAnyObject("report_batch", String::class.java),
          object : TypeToken<List<ReportPrintBody>>() {}.type
        )?.apply {
          this.find {
            it.report_date == DateTimeUtils.getDay(DateTimeUtils.todayMilles / 1000)
              && it.business_type == business_type
              && it.store_id == UserDataServiceFileImpl.instance.userInfo?.store_id
          }?.run {
            // run yields Unit, which is not null, so the elvis append is skipped once a matching
            // row has been updated.
            this.usage_amount += use_amount
          } ?: (this as? MutableList<ReportPrintBody>)?.add(reportBody)
        } ?: mutableListOf(reportBody)
      // The whole list is serialized again and replaces the previous value under the key.
      PrefsUtils.saveAnyObject("report_batch", Gson().toJson(reportList))
    }
  }
}
