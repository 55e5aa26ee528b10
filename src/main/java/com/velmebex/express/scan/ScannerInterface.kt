package com.velmebex.express.scan

import android.content.Context
import android.content.Intent

/**
 * The PDA scanner's settings interface (the devices of ScanDeviceChecker): settings are sent to the
 * scanner service as broadcasts. [enableAddKeyValue] chooses what the scanner appends after each
 * code (0 = nothing), so a code arrives as the bare "scannerdata" text that
 * ScannerBroadCastReceiver accepts.
 */
class ScannerInterface(private val context: Context) {

    fun enableAddKeyValue(value: Int) {
        context.sendBroadcast(Intent(ACTION_ENABLE_ADD_KEY_VALUE).putExtra(EXTRA_VALUE, value))
    }

    companion object {
        const val ACTION_ENABLE_ADD_KEY_VALUE = "android.intent.action.ENABLE_ADD_KEY_VALUE"
        const val EXTRA_VALUE = "value"
    }
}
