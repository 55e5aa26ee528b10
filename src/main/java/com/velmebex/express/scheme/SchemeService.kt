/*
 * Contract for sending a scheme URI or bundle to an action and returning an int status.
 */
package com.velmebex.express.scheme

import android.net.Uri
import android.os.Bundle

interface SchemeService {
    fun process(uri: Uri): Int
    fun process(bundle: Bundle): Int

    companion object SchemeConstants {
        val SCHEME = "velmebex"
        val HOST = "fe"
        val PREFIX = "$SCHEME://$HOST/"
    }
}
