/*
 * Device identity fields read at construction; convertToMap builds a four-entry map keyed by the
 * field names from their current values.
 */
package com.velmebex.core.net

import com.velmebex.core.device.DeviceInfo
import com.velmebex.core.util.device.DeviceUtils

open class RequestData {
    var clientid: String = DeviceInfo.getInstance().getClientId()
    var clientsd: String = DeviceInfo.getInstance().getClientSd()
    val os = "android"
    var version: String = DeviceUtils.getVersion()

    fun convertToMap(): Map<String, String> {
        return mapOf(
            "clientid" to clientid,
            "clientsd" to clientsd,
            "os" to os,
            "version" to version
        )
    }

}
