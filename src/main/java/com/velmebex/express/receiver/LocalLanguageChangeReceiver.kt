/*
 * Listens for the system locale-changed broadcast and asks ConfigurationReader to refresh the app
 * language.
 */
package com.velmebex.express.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.velmebex.express.configuration.ConfigurationReader

class LocalLanguageChangeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // Comparing with true makes a null intent or action count as no match, so every other
        // action is ignored.
        if (intent?.action?.equals("android.intent.action.LOCALE_CHANGED") == true) {
            Log.e("langure", "changelangge")
            ConfigurationReader.updateLanguage()
        }
    }

}
