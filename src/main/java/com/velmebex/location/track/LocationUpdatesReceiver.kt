package com.velmebex.location.track

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.velmebex.core.util.prefs.PrefsUtils
import com.velmebex.express.location.data.NowLocation
import com.velmebex.location.api.LocationUpdatesConfig
import com.google.android.gms.location.LocationResult

/**
 * Receives the fused-location batches that ForegroundLocationService requests with its
 * LOCATION_UPDATES PendingIntent, and keeps the latest fix under the prefs key "location", which
 * AppConfigImp's interceptor sends as X-Device-Lng / X-Device-Lat / X-Device-Location-At.
 */
class LocationUpdatesReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != LocationUpdatesConfig.ACTION_LOCATION_UPDATES) return
        val location = LocationResult.extractResult(intent)?.lastLocation ?: return
        PrefsUtils.saveAnyObject(
            "location",
            NowLocation(location.longitude.toString(), location.latitude.toString(), (location.time / 1000).toString())
        )
    }
}
