/*
 * Reports whether Google Play services or Huawei mobile services can be used, checking each
 * against the application instance. The Huawei check turns any throwable into false, while the
 * Google check lets exceptions pass through.
 */
package com.velmebex.express.util

import com.velmebex.core.app.ExpressApplication
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.huawei.hms.api.HuaweiApiAvailability

object ServiceAvailability {
    fun isGmsAvailable(): Boolean {
        // Only ConnectionResult.SUCCESS counts; any other result code gives false.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ExpressApplication.instance()) == ConnectionResult.SUCCESS
    }

    fun isHmsAvailable(): Boolean {
        // 0 means the Huawei mobile services are available
        return try {
            HuaweiApiAvailability.getInstance()
                .isHuaweiMobileServicesAvailable(ExpressApplication.instance()) == 0
        } catch (throwable: Throwable) {
            false
        }
    }
}
