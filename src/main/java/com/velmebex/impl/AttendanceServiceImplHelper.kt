/*
 * Provides the app's attendance service by reading a class name from the application's manifest
 * meta-data and creating that class reflectively through its no-argument constructor.
 */
package com.velmebex.impl

import android.content.Context
import android.content.pm.PackageManager
import android.text.TextUtils
import com.velmebex.core.app.AppContext
import com.velmebex.express.attendance.IAttendanceService

object AttendanceServiceImplHelper {
    private const val CONFIG_KEY = "com.velmebex.attendance.CONFIG"

    /**
     * Resolved on first access and cached afterwards.
     */
    val attendanceService: IAttendanceService by lazy {
        val context = AppContext.applicationContext()
        loadAttendanceService(context)
    }

    private fun loadAttendanceService(context: Context): IAttendanceService {
        val string = context.run {
            packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
        }.metaData.getString(CONFIG_KEY)
        // A missing or empty key fails at once with a RuntimeException that names the required
        // meta-data.
        if (TextUtils.isEmpty(string))
            throw RuntimeException("meta data 'com.velmebex.attendance.CONFIG' is required in AndroidManifest.xml")
        return Class.forName(string).newInstance() as IAttendanceService
    }
}
