package com.velmebex.express.receiver

import android.content.Context
import com.velmebex.core.app.AppContext
import java.io.File

/**
 * Where the offline requests are kept: RequestIO writes each one as "<request_id>.request" in the
 * app's "offline_requests" directory, and OfflineReceiver deletes them from here.
 */
object NetWorkReceiver {
    val offlineFilesPath: String
        get() = AppContext.applicationContext().getDir("offline_requests", Context.MODE_PRIVATE).path + File.separator
}
