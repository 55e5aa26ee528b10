/*
 * Shows the dial guide layout as an overlay on top of the previous fragment. During view creation
 * it shows that fragment again so it stays on screen, and a single tap anywhere on the guide
 * dismisses it.
 */
package com.velmebex.express.main.dial

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.courier.R
import kotlinx.android.synthetic.main.dial_guide_layout.*

class DialGuideFragment : LoggingFragment() {

    // Requires a previous fragment: if getPreFragment returns null, the cast to Fragment throws
    // before any view is built.
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Keep the previous fragment visible underneath the guide overlay
        fragmentManager?.beginTransaction()?.let { transaction ->
            transaction.show(getPreFragment() as Fragment)
                ?.commit()
        }

        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun getLayoutRes(): Int = R.layout.dial_guide_layout

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        // The whole guide container works as the dismiss button, so the user can tap anywhere to
        // leave.
        guideContainer.setOnClickListener {
            pop()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }
}
