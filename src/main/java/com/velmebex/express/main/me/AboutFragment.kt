/*
 * Shows a screen with a title bar whose back button hands control back to the hosting activity,
 * and a label that joins the version string resource with the version reported by DeviceUtils.
 */
package com.velmebex.express.main.me

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.velmebex.core.util.device.DeviceUtils
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.courier.R
import com.velmebex.express.courier.R.id as ViewIds
import com.velmebex.widget.titlebar.TitleBar

/**
 * 关于界面
 */
class AboutFragment : LoggingFragment() {
    override fun getLayoutRes(): Int {
        return R.layout.fragment_about
    }

    override fun onViewPrepared(rootView: View?, savedInstanceState: Bundle?) {
        requireView().findViewById<TitleBar>(ViewIds.about_title).back
            .setOnClickListener { _mActivity.onBackPressed() }
        // Plain string concatenation, so no separator is added between the resource text and the
        // version value.
        requireView().findViewById<TextView>(ViewIds.app_version)
            .setText(resources.getString(R.string.version) + DeviceUtils.getVersion())
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
