// Stand-in for Huawei Mobile Services' com.huawei.hms.api.HuaweiApiAvailability (HMS Base SDK),
// which is not served from Maven Central. Only what ServiceAvailability calls.
package com.huawei.hms.api

import android.content.Context
import android.content.pm.PackageManager

/**
 * Tells whether HMS Core (package com.huawei.hwid) is installed and enabled on the device:
 * 0 when it is, SERVICE_MISSING or SERVICE_DISABLED when not.
 */
class HuaweiApiAvailability private constructor() {

    fun isHuaweiMobileServicesAvailable(context: Context): Int = try {
        val info = context.packageManager.getApplicationInfo(HMS_CORE_PACKAGE, 0)
        if (info.enabled) SUCCESS else SERVICE_DISABLED
    } catch (e: PackageManager.NameNotFoundException) {
        SERVICE_MISSING
    }

    companion object {
        const val SUCCESS = 0
        const val SERVICE_MISSING = 1
        const val SERVICE_DISABLED = 3
        private const val HMS_CORE_PACKAGE = "com.huawei.hwid"

        private val instance = HuaweiApiAvailability()

        @JvmStatic
        fun getInstance(): HuaweiApiAvailability = instance
    }
}
