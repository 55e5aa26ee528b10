/*
 * Turns four text views into navigation entries. Two open a web screen with a fixed page and a
 * localized title. The other two open the shell activity and pass, under the fragment_class_name
 * extra, the canonical class name of the fragment it should host.
 */
package com.velmebex.express.main.search

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.courier.R
import com.velmebex.express.main.CourierShellActivity
import com.velmebex.express.web.FlashWebActivity

import org.jetbrains.anko.internals.AnkoInternals

class SearchFragment : LoggingFragment() {


    override fun getLayoutRes(): Int {
        return R.layout.fragment_search
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        // The Anko helper puts each key-to-value pair into the launching intent as an extra, here
        // the page address and the title text.
        requireView().findViewById<TextView>(R.id.rangePickup).setOnClickListener {
            //范围
            AnkoInternals.internalStartActivity(
                requireActivity(), FlashWebActivity::class.java, arrayOf(
                    FlashWebActivity.WEB_PARAM_URL to "https://static.courier.example/web/map.html",
                    FlashWebActivity.WEB_PARAM_TITLETEXT to getString(R.string.range)
                )
            )
        }
        requireView().findViewById<TextView>(R.id.forbidren).setOnClickListener {
            AnkoInternals.internalStartActivity(
                requireActivity(), FlashWebActivity::class.java, arrayOf(
                    FlashWebActivity.WEB_PARAM_URL to "https://api.courier.example/web/api/about/contraband",
                    FlashWebActivity.WEB_PARAM_TITLETEXT to getString(R.string.contraband)
                )
            )
        }
        // The value sent is the fragment's canonical class name, so renaming or moving that
        // fragment changes what the shell activity receives.
        requireView().findViewById<TextView>(R.id.price_standard).setOnClickListener {
            AnkoInternals.internalStartActivity(
                requireActivity(), CourierShellActivity::class.java,
                arrayOf("fragment_class_name" to SearchPriceFragment::class.java.canonicalName)
            )
        }
        // Opens EmergencyPhoneFragment in the shell, which starts its own request as soon as its
        // view is prepared.
        requireView().findViewById<TextView>(R.id.emergencyPhone).setOnClickListener {
            AnkoInternals.internalStartActivity(
                requireActivity(), CourierShellActivity::class.java,
                arrayOf("fragment_class_name" to EmergencyPhoneFragment::class.java.canonicalName)
            )
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
