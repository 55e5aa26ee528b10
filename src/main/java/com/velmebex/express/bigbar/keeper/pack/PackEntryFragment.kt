/*
 * Chooses the first screen for the pack entry. Users whose stored info has scanning_sorting set
 * get SortingMachineFragment; everyone else gets PreparePackageFragment, including when no user
 * info is loaded.
 */
package com.velmebex.express.bigbar.keeper.pack

import com.velmebex.core.fragment.BaseTabFragment
import com.velmebex.express.bigbar.keeper.open.OpenScanFragment
import com.velmebex.express.user.UserDataServiceFileImpl

class PackEntryFragment : OpenScanFragment() {
    override fun getStartFragment(): BaseTabFragment {
        val userInfo = UserDataServiceFileImpl.getInstance().userInfo
        return if (userInfo != null && userInfo.scanning_sorting) {
            SortingMachineFragment()
        } else PreparePackageFragment()
    }

}
