/*
 * Points the inherited WebView at a vehicle-info route built from fetchCallUrl(false) and uses a
 * report layout. Both the on-screen back view and system back presses show a toast, so back never
 * leaves this page.
 */
package com.velmebex.backyard.ui.vehicle

import android.widget.TextView
import android.widget.Toast
import com.velmebex.backyard.attendance.R
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.express.web.ScrollWebView
import com.velmebex.express.web.WebViewFragment

class VehicleInfoFragment : WebViewFragment() {

    init {
        // The route goes after a '#', appended to whatever base fetchCallUrl(false) returns.
        url = fetchCallUrl(false) + "#/VehicleInfo.pages?id=car"
    }

    override fun getLayoutRes(): Int = R.layout.webview_report

    override fun initViews(webView: ScrollWebView) {
        super.initViews(webView)
        // The back view only shows a toast; it neither closes the fragment nor navigates the
        // WebView.
        requireView().findViewById<TextView>(R.id.iv_back).setOnClickListener {
            Toast.makeText(requireActivity(), getString(R.string.please_change_to_new_car_information), Toast.LENGTH_SHORT).show()
        }
    }

    // Back presses are handled by the back button's click handler and always consumed.
    override fun onBackPressedSupport(): Boolean {
        // This runs the listener set in initViews, and requireView throws if the view no longer
        // exists.
        requireView().findViewById<TextView>(R.id.iv_back).callOnClick()
        return true
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
