/*
 * Asks a barcode scanner to start by sending two broadcast actions in turn, so a receiver
 * listening for either one is reached.
 */
package com.velmebex.express.util

import android.content.Context
import android.content.Intent

object ScannerBroadcaster {

fun startScan(context: Context) {
    context.sendBroadcast(Intent("android.intent.action.SCANNER_BUTTON_DOWN"))
    context.sendBroadcast(Intent("android.intent.action.BARCODESTARTSCAN"))
}
}
