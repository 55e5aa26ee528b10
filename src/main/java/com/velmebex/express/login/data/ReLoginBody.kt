/*
 * Re-login request body with tid, sessionid and device details.
 */
package com.velmebex.express.login.data

import android.os.Build

import com.velmebex.core.net.RequestData
import com.velmebex.core.util.device.DeviceUtils

/**
 * Device fields default, per instance, to Build.MODEL and DeviceUtils.getImei().
 */
data class ReLoginBody(
    var tid:String,
    var sessionid: String,
    val device_model: String? = Build.MODEL,
    val device_sn_code: String? = DeviceUtils.getImei()
) : RequestData()
