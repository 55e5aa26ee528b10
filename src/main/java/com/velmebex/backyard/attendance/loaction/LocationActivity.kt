/*
 * Activity that reacts to a return from the location settings screen. It checks whether both the
 * GPS and network providers are on. If either is off, it shows a non-cancelable alert whose button
 * reopens the settings, so the check repeats on each return until both are enabled. isToSetting
 * records whether the user was sent back to settings. Any configuration change calls the
 * attendance service's toLogin with this activity.
 */
package com.velmebex.backyard.attendance.loaction

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import com.velmebex.backyard.attendance.R
import com.velmebex.HiltBaseActivity
import com.velmebex.impl.AttendanceServiceImplHelper
import dagger.hilt.android.AndroidEntryPoint
import org.jetbrains.anko.alert

@AndroidEntryPoint
class LocationActivity : HiltBaseActivity() {
    companion object {
        const val LOCATION_REQUEST_CODE = 10
    }

    /**
     * True after the alert sends the user to settings and false once both providers are on;
     * nothing in this class reads it.
     */
    var isToSetting = false

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        println("=========================onActivityResult")
        if ((requestCode == LOCATION_REQUEST_CODE  || requestCode == 273 )) {
            // OK and canceled lead to the same provider check, so how the settings screen closed
            // does not matter; other result codes are ignored.
            if (resultCode == RESULT_OK || resultCode == RESULT_CANCELED) {
                println(if (resultCode == RESULT_OK) "test user RESULT_OK" else "RESULT_CANCELED")
                val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
                val isGpsEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                val isNetworkEnable = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                Log.e("check_location_status", "GPS是否打开 $isGpsEnable")
                Log.e("check_location_status", "网络定位是否打开 $isNetworkEnable")
                // Both providers are required; having only one enabled still shows the alert.
                if (isNetworkEnable && isGpsEnable) {
                    isToSetting = false
                } else {
                    (alert {
                        message = getString(R.string.location_tips)
                        positiveButton(getString(R.string.settings)) {
                            val callGPSSettingIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                            // Reusing LOCATION_REQUEST_CODE brings the return back into this
                            // method for another check.
                            startActivityForResult(callGPSSettingIntent, LOCATION_REQUEST_CODE)
                        }
                    }.show() as AlertDialog).apply {
                        this.setCancelable(false)
                    }
                    isToSetting = true
                }
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Runs on every configuration change this activity handles itself, not only the first one.
        AttendanceServiceImplHelper.attendanceService.toLogin(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Assigning the flag replaces all other system UI flags with only the light-status-bar
        // one.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
    }
}
