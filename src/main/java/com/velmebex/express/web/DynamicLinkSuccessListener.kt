/*
 * When a pending dynamic link lookup completes, loads the resolved deep link into the WebView with
 * an Accept-Language header built from the app locale.
 */
package com.velmebex.express.web

import android.webkit.WebView
import com.velmebex.locale.LocaleHelper
import com.velmebex.core.util.locale.LocaleUtils
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.dynamiclinks.PendingDynamicLinkData

internal class DynamicLinkSuccessListener(val webView: WebView)
    : OnCompleteListener<PendingDynamicLinkData> {
    override fun onComplete(task: Task<PendingDynamicLinkData>) {
        //If the deep link exists and is correct
        val deepLink = if (task.isSuccessful) task.result?.link else null
        // A failed task, a null result or a result without a link all leave the WebView untouched,
        // unlike the failure listener, which still loads a page.
        deepLink?.let {
            webView.loadUrl(deepLink.toString(), mapOf<String, String>() + (
                    "Accept-Language" to LocaleUtils.localeToBcp47Language(LocaleHelper.getLocal())
            ))
        }
    }

}
