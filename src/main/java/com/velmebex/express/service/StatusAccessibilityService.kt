package com.velmebex.express.service

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent

/**
 * The app's accessibility service, which MainFragment asks the user to enable on Flash devices (it
 * checks only that the service is running). It keeps the app's process marked as in use; it reads
 * no events.
 */
class StatusAccessibilityService : AccessibilityService() {
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
    }

    override fun onInterrupt() {
    }
}
