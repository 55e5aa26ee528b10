/*
 * Assigns the captured zurl to a fragment's url; a null zurl throws.
 */
package com.velmebex.express.web

internal class InitViews6Lambda(val zurl: String?) : Function1<WebViewFragment, kotlin.Unit> {
    override fun invoke(it: WebViewFragment) {
        it.url = zurl!!
    }
}
