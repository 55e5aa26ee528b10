/*
 * Starts the Prism event monitor and buffers each event it reports as a JSON row in the local Room
 * log table, uploading these rows in batches. Each event runs in its own GlobalScope coroutine,
 * but a shared mutex makes the count, upload, delete and insert steps run one event at a time.
 * Once 30 or more rows are stored, up to 35 are sent through PrismLogService. They are deleted
 * only on HTTP 200, and the new event is inserted either way. Each call to prismInit registers
 * another listener.
 */
package com.velmebex.express.prism_dao_lib

import android.app.Application
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.express.log.ClientLog
import com.velmebex.express.log.LogBody
import com.velmebex.express.log.LogItem
import com.velmebex.express.log.PrismLogData
import com.velmebex.express.log.PrismLogService
import com.google.gson.Gson
import com.xiaojuchefu.prism.monitor.PrismMonitor
import com.xiaojuchefu.prism.monitor.model.EventData
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import retrofit2.Response
import retrofit2.Retrofit

object PrismUtil {

    /**
     * Built when the object is first used, with the shared OkHttp client and a Gson converter.
     * Each upload creates a PrismLogService proxy from it.
     */
    var mRetrofit: Retrofit = Retrofit.Builder()
            .client(OKHttpWrapper.getClientInstance())
            .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
            .baseUrl("https://sg-log-client.ap-southeast-1.log.aliyuncs.com/")
            .build()

    /**
     * Without this lock, two events arriving together could both see a count of at least 30,
     * upload the same rows and delete them twice.
     */
    private val uploadMutex = Mutex()

    fun prismInit(
        app: Application,
        clientLog: ClientLog
    ) {
        PrismMonitor.getInstance().init(app)
        PrismMonitor.getInstance().start()
        PrismMonitor.getInstance().addOnPrismMonitorListener(object : PrismMonitor.OnPrismMonitorListener {
            override fun onEvent(eventData: EventData) {
                // Database access and the blocking network call run inside the coroutine, not on
                // the thread that reports the event.
                GlobalScope.launch { uploadMutex.withLock {
                    // 缓存够数量后先上传，上传成功再删除已上传的记录
                    if (flashPrismDatabase.prismLogDao()
                            .queryItemCount() >= 30
                    ) {
                        // Example: with 40 rows stored, 35 are sent and, on success, deleted,
                        // which leaves 5 rows plus the new event.
                        val items: List<PrismLogData> =
                            flashPrismDatabase.prismLogDao()
                                .queryItems(35)
                        var response: Response<Void>? = null
                        try {
                            // execute() runs synchronously. Any exception while building or
                            // sending leaves response null, so nothing is deleted and the same
                            // rows are sent again on a later event.
                            response = run {
                                val service = mRetrofit.create(PrismLogService::class.java)
                                val logItems: MutableList<LogItem> = mutableListOf()
                                for (item: PrismLogData in items) {
                                    logItems.add(LogItem(item.log_detail))
                                }

                                service.uploadLog(logData = LogBody(
                                    __logs__ = logItems,
                                    __tags__ = clientLog
                                )).execute()
                            }
                        } catch (e: Exception) {
                        }
                        // Only status 200 counts as success. Any other code keeps the rows for a
                        // retry.
                        if (null != response && response.code() == 200) {
                            flashPrismDatabase.prismLogDao()
                                .deleteItems(
                                    items.map { prismLogData: PrismLogData ->
                                        prismLogData.id!!.toInt()
                                    }.toTypedArray()
                                )
                        }
                        // The new event is stored whether or not the batch upload succeeded.
                        flashPrismDatabase.prismLogDao()
                            .addItem(PrismLogData(log_detail = Gson().toJson(eventData)))
                    } else {
                        // Below the threshold, the event is only stored and nothing is sent.
                        flashPrismDatabase.prismLogDao()
                            .addItem(PrismLogData(log_detail = Gson().toJson(eventData)))
                    }
                } }
            }
        })
    }
}
