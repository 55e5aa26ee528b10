/*
 * Builds a WebViewFragment and runs an optional configure block on it before returning it.
 */
package com.velmebex.express.web

inline fun flashWebFragment(noinline configure: (WebViewFragment.() -> Unit)? = null) : WebViewFragment {
    val fragment = WebViewFragment()
    if(configure != null) {
        fragment.configure()
    }

    return fragment
}
