/*
 * Forwards URIs to a single SchemeService kept in a companion field. Before init is called,
 * process does nothing.
 */
package com.velmebex.scheme

import android.net.Uri

class SchemeRouter {
    fun init(mSheme: SchemeService) {
        // Only the first registered service is kept
        if (mSchemeService == null) {
            mSchemeService = mSheme
        }
    }

    fun process(uri: Uri) {
        mSchemeService?.process(uri)
    }

    companion object {
        /**
         * Shared by every SchemeRouter instance.
         */
        var mSchemeService: SchemeService? = null
    }
}
