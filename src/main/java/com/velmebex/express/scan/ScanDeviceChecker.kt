/*
 * Reports whether the device matches one of five hard-coded model and system-version pairs. Both
 * strings must match exactly for the same pair.
 */
package com.velmebex.express.scan

import com.velmebex.core.util.device.DeviceUtils

const val NEOLIX_MODEL = "Neolix 1-C-I"
const val NEOLIX_VERSION = "4.4.4"

const val SERIES_95W_MODEL = "95W Series"
const val SERIES_95W_VERSION = "6.0"

const val M71_MODEL = "m71"
const val M71_VERSION = "9"

const val A5S_MODEL = "A5S"
const val A5S_VERSION = "9"

const val IDATA_50_MODEL = "iData 50"
const val IDATA_50_VERSION = "9"

/**
 * Uses case-sensitive equality, so the model "M71" or the version "9.0" would not match; any pair
 * that is not listed returns false.
 */
fun hasScanDevice() : Boolean {
    return when {
        DeviceUtils.getSystemModel() == NEOLIX_MODEL && DeviceUtils.getSystemVersion() == NEOLIX_VERSION -> { true }
        DeviceUtils.getSystemModel() == SERIES_95W_MODEL && DeviceUtils.getSystemVersion() == SERIES_95W_VERSION -> { true }
        DeviceUtils.getSystemModel() == M71_MODEL && DeviceUtils.getSystemVersion() == M71_VERSION -> { true }
        DeviceUtils.getSystemModel() == A5S_MODEL && DeviceUtils.getSystemVersion() == A5S_VERSION -> { true }
        DeviceUtils.getSystemModel() == IDATA_50_MODEL && DeviceUtils.getSystemVersion() == IDATA_50_VERSION -> { true }
        else -> { false }
    }
}
