/*
 * Shows the please_check_your_network string as a short toast; getServerToken runs it on the UI
 * thread after an IOException.
 */
package com.velmebex.livedetect.net

import android.content.Context
import android.widget.Toast
import com.velmebex.resources.R as AppResources

internal  class NetworkErrorToastAction(private val context :Context):(Context)-> Unit {

    override fun invoke(receiver : Context) {
        Toast.makeText(context, context.getString(AppResources.string.please_check_your_network), Toast.LENGTH_SHORT).show()
    }

}
