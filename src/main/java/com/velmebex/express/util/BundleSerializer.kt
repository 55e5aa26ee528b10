package com.velmebex.express.util

import android.net.Uri
import android.os.Bundle

/**
 * Turns the encoded query of a scheme link ("a=1&b=x%20y") into a Bundle of strings, each value
 * decoded; a key without "=" maps to "". A null or empty query gives an empty Bundle.
 */
object BundleSerializer {
    fun serialBundle(encodedQuery: String?): Bundle {
        val bundle = Bundle()
        if (encodedQuery.isNullOrEmpty()) return bundle
        for (pair in encodedQuery.split("&")) {
            if (pair.isEmpty()) continue
            val i = pair.indexOf('=')
            val key = Uri.decode(if (i < 0) pair else pair.substring(0, i))
            val value = if (i < 0) "" else Uri.decode(pair.substring(i + 1))
            bundle.putString(key, value)
        }
        return bundle
    }
}
