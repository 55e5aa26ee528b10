/*
 * Shared listener that ignores cancellation of a Play services Task.
 */
package com.velmebex.express.web

import com.google.android.gms.tasks.OnCanceledListener

internal object WebViewCancelListener : OnCanceledListener {
    override fun onCanceled() {
        // Do no thing
    }

}
