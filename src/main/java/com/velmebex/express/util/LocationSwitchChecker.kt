/*
 * Reports location as switched on: isLocationEnabled returns true for any context.
 */
package com.velmebex.express.util

import android.content.Context

object LocationSwitchChecker {
    fun isLocationEnabled(context: Context): Boolean {
        return true
    }
}
