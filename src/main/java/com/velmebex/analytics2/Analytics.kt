/*
 * Logs a named event to Firebase Analytics via the app context, substituting an empty Bundle for
 * null and printing, not rethrowing, any exception.
 */
package com.velmebex.analytics2

import android.os.Bundle
import com.velmebex.core.app.AppContext
import com.google.firebase.analytics.FirebaseAnalytics

class Analytics{


    companion object {

        fun report(key: String, bundle: Bundle?) {
            try {
                FirebaseAnalytics.getInstance(AppContext.applicationContext()).logEvent(key, bundle?: Bundle())
            } catch (e : Exception) {
                e.printStackTrace()
            }
        }
    }

}
