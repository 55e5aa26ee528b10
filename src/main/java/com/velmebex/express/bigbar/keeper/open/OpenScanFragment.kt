/*
 * Hosts the open-package flow in a container view and starts it with the fragment from
 * getStartFragment, which subclasses may override. Back presses pop the child back stack while it
 * holds more than one entry, so the root fragment stays and the parent handles back.
 */
package com.velmebex.express.bigbar.keeper.open

import android.os.Bundle
import android.view.View
import com.velmebex.core.fragment.BaseTabFragment
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.courier.R

open class OpenScanFragment : LoggingFragment() {
    companion object {
        const val KEY_BASE_PACKAGE_INFO = "basePackageInfo"
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_open_scan
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        loadRootFragment(R.id.contentView, getStartFragment())
    }

    open fun getStartFragment(): BaseTabFragment {
        return OpenPrepareFragment()
    }

    override fun onBackPressedSupport(): Boolean {
        if (childFragmentManager.backStackEntryCount > 1) {
            childFragmentManager.popBackStack()
            return true
        }
        return super.onBackPressedSupport()
    }

}
