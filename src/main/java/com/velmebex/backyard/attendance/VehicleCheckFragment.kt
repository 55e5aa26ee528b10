/*
 * Shows the vehicle check page in a WebView and lets the page close it. The page calls
 * fle_finishVehicleCheck on the FLEJSBridge object, which sets an OK fragment result with no data
 * and pops this fragment.
 */
package com.velmebex.backyard.attendance

import android.app.Activity
import android.webkit.JavascriptInterface

import com.velmebex.express.web.ScrollWebView
import com.velmebex.express.web.WebViewFragment

class VehicleCheckFragment : WebViewFragment() {

    override fun onBackPressedSupport(): Boolean = true


    override fun initJavaScriptInterface(webView: ScrollWebView) {
        super.initJavaScriptInterface(webView)
        webView.addJavascriptInterface(object : Any() {

            //完成操作
            @JavascriptInterface
            fun fle_finishVehicleCheck() {
                setFragmentResult(Activity.RESULT_OK, null)
                pop()
            }

        }, "FLEJSBridge")
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


}
