/*
 * Sends a named event to FirebaseAnalytics, using an empty Bundle when none is given, and prints
 * any exception instead of rethrowing it.
 */
package com.velmebex.analytics

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

class EventReporter {
    companion object {
        fun report(context: Context, key: String, bundle: Bundle?) {
            try {
                FirebaseAnalytics.getInstance(context).logEvent(key, bundle ?: Bundle())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
