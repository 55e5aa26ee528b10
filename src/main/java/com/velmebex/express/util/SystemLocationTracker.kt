/*
 * Tracks device position through the platform LocationManager and saves every fix to preferences.
 * startSystemLocation picks the best enabled provider and registers the one shared listener. Each
 * fix is stored under SYSTEM_LOCATION_KEY and, for GPS fixes, also under GPS_LOCATION_KEY. When a
 * provider is disabled, out of service or temporarily unavailable, the listener picks a provider
 * again and re-registers; stopSystemLocation unregisters and drops the manager.
 */
package com.velmebex.express.util

import android.annotation.SuppressLint
import android.content.Context
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.location.LocationProvider
import android.os.Bundle
import android.text.TextUtils

import com.velmebex.core.app.ExpressApplication
import com.velmebex.core.util.prefs.PrefsUtils
import com.velmebex.express.task.data.SystemLocation

object SystemLocationTracker {
    const val SYSTEM_LOCATION_KEY = "system_location"
    const val GPS_LOCATION_KEY = "gps_location"
    private var locationManager: LocationManager? = null
    /**
     * Starts as GPS and is overwritten each time a provider is chosen, falling back to GPS
     * whenever getBestProvider returns none.
     */
    private var currentProvider: String? = LocationManager.GPS_PROVIDER

    /**
     * Asks for fine accuracy at low power; getBestProvider loosens these criteria when no enabled
     * provider meets them.
     */
    private fun createCriteria(): Criteria {
        return Criteria().apply {
            accuracy = Criteria.ACCURACY_FINE
            powerRequirement = Criteria.POWER_LOW
        }
    }

    /**
     * The caller must already hold location permission; the lint warning is suppressed, not
     * checked.
     */
    @SuppressLint("MissingPermission")
    fun startSystemLocation() {
        if (locationManager == null) {
            locationManager =
                ExpressApplication.instance().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        }
        locationManager?.apply {
            this@SystemLocationTracker.currentProvider =
                this.getBestProvider(createCriteria(), true)
            if (TextUtils.isEmpty(this@SystemLocationTracker.currentProvider)) {
                this@SystemLocationTracker.currentProvider = LocationManager.GPS_PROVIDER
            }

            // Updates arrive every 10000 ms with no minimum distance; registering the same
            // listener again replaces its earlier request.
            requestLocationUpdates(
                this@SystemLocationTracker.currentProvider,
                10000,
                0f,
                locationListener
            )
        }
    }

    @SuppressLint("MissingPermission")
    fun stopSystemLocation() {
        try {
            locationManager?.apply {
                removeUpdates(locationListener)
                reset()
                // Clearing the field makes the next startSystemLocation look up the service again.
                locationManager = null
            }
        } catch (e: Exception) {
            e.printStackTrace()

        }
    }


    private fun reset() {
    }

    private fun handleLocation(loc: Location?) {

        loc?.apply {

            // Stores the provider as a code: 1 for GPS, 2 for network, 3 for passive, and null for
            // any other.
            val locWay = when (provider) {
                LocationManager.GPS_PROVIDER -> 1
                LocationManager.NETWORK_PROVIDER -> 2
                LocationManager.PASSIVE_PROVIDER -> 3
                else -> null
            }
            PrefsUtils.saveAnyObject(
                SYSTEM_LOCATION_KEY,
                SystemLocation(latitude.toString(), longitude.toString(), time.toString(), locWay)
            )
            // GPS fixes are saved a second time so the last GPS-only position survives later
            // network or passive fixes.
            if (loc.provider == LocationManager.GPS_PROVIDER) {
                PrefsUtils.saveAnyObject(
                    GPS_LOCATION_KEY,
                    SystemLocation(latitude.toString(), longitude.toString(), time.toString(), locWay)
                )
            }

        }
    }

    @SuppressLint("MissingPermission")
    private fun restartUpdates(manager: LocationManager?) {
        manager?.apply {
            this@SystemLocationTracker.currentProvider =
                this.getBestProvider(createCriteria(), true)
            if (TextUtils.isEmpty(this@SystemLocationTracker.currentProvider)) {
                this@SystemLocationTracker.currentProvider = LocationManager.GPS_PROVIDER
            }
            // Removing first ties the listener to the newly chosen provider only.
            this.removeUpdates(locationListener)
            requestLocationUpdates(
                this@SystemLocationTracker.currentProvider,
                10000,
                0f,
                locationListener
            )
        }
    }

    private val locationListener: LocationListener = object : LocationListener {
        override fun onLocationChanged(loc: Location?) {
            handleLocation(loc)
        }

        override fun onProviderDisabled(provider: String?) {

            // If stopSystemLocation has already cleared the manager, the null receiver makes
            // restartUpdates do nothing.
            restartUpdates(locationManager)
        }

        override fun onProviderEnabled(provider: String?) {

        }

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {

            // AVAILABLE needs no action; the other two statuses choose the provider again.
            when (status) {
                LocationProvider.AVAILABLE -> {
                }
                LocationProvider.OUT_OF_SERVICE ->
                    restartUpdates(locationManager)

                LocationProvider.TEMPORARILY_UNAVAILABLE -> {
                    restartUpdates(locationManager)

                }
            }
        }
    }
}
