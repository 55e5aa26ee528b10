/*
 * Contract for handlers of app links, given as a Uri or Bundle. PREFIX joins SCHEME and HOST into
 * the link start.
 */
package com.velmebex.scheme

import android.net.Uri
import android.os.Bundle

interface SchemeService {
    fun process(uri: Uri): Int

    fun process(bundle: Bundle): Int

    companion object {
        val SCHEME = "courierapp"
        val HOST = "router.example"
        val PREFIX = "$SCHEME://$HOST/"
    }
}
