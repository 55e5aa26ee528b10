/*
 * Creates a MessageWebViewFragment and applies the optional configure block to it before
 * returning.
 */
package com.velmebex.message.ui.web

public fun flashMessageWebFragment(configure: (MessageWebViewFragment.() -> Unit)? = null): MessageWebViewFragment {
    val fragment = MessageWebViewFragment()

    configure?.invoke(fragment)

    return fragment
}
