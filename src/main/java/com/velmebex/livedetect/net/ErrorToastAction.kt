/*
 * Shows the server's error.message as a short toast; getServerToken runs it on the UI thread
 * through runOnUiThread.
 */
package com.velmebex.livedetect.net

import android.content.Context
import android.widget.Toast
import org.json.JSONObject

internal class ErrorToastAction(private val context :Context, private val jsonObject :JSONObject ) :(Context)-> Unit{
    override fun invoke(receiver : Context) {
        Toast.makeText(context, jsonObject.getJSONObject("error").getString("message"), Toast.LENGTH_SHORT).show()
    }
}
