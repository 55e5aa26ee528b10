package com.velmebex.express.main

import android.content.Context
import com.velmebex.express.util.WordUtil
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for the native library word-lib (libword-lib.so, whose sources are not in the tree) behind
 * WordUtil: the JVM has no such library, so its loading is skipped and getKey gives no key (the
 * liveness SDK then stays unauthorised, as DetectClient checks).
 */
@Implements(WordUtil::class)
class ShadowWordUtil {
    companion object {
        @JvmStatic
        @Implementation
        fun __staticInitializer__() {
        }

        @JvmStatic
        @Implementation
        fun getKey(context: Context?): String = ""
    }
}
