/*
 * Builds a tab screen whose pages depend on the signed-in user's position categories. It reads the
 * user info, picks a courier page, a keeper page or both, and fills matching title and fragment
 * lists. It then hands those lists to a pager adapter, adds a page-change listener and links the
 * tab layout. If the user info, the descriptors or a matching category is missing, it returns
 * early and the pager gets no adapter.
 */
package com.velmebex.express.main.bigbar

import android.os.Bundle
import android.view.View
import com.velmebex.core.fragment.BaseTabFragment
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.courier.R
import com.velmebex.express.main.adapter.TabPagerAdapter
import com.velmebex.express.user.UserDataServiceFileImpl
import kotlinx.android.synthetic.main.fragment_bigbar.*
import org.jetbrains.anko.support.v4.onPageChangeListener

class BiggerFragment:LoggingFragment() {
    private var positionCategory: Int = 3

    override fun getLayoutRes(): Int = R.layout.fragment_bigbar

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {

        val userInfo =
                UserDataServiceFileImpl.getInstance().userInfo ?: return
        val positionCategoryDescs =
                userInfo.position_category_descs ?: return


        val isCourierOrKeeper = positionCategoryDescs.filter {
            it.position_category in 1..2
        }

        // More than one entry with category 1 or 2 selects both tabs (3). So [1, 2] gives 3, and
        // so do two entries that are both 1; [2] gives 2, and no match returns early.
        positionCategory = if (isCourierOrKeeper.size > 1) 3 else isCourierOrKeeper.firstOrNull()?.position_category ?: return

        //展示tab的fragment
        val list = mutableListOf<BaseTabFragment>()
        val titleList = mutableListOf<String>()

        // The titles and fragments are added in the same order so that each index pairs a title
        // with its page for the adapter and the listener.
        when (positionCategory) {
            1 -> {
                titleList.add(getString(R.string.courier))
                v_tab_layout.setSelectedTabIndicatorColor(resources.getColor(com.velmebex.express.update.R.color.color_f0f0))
                list.add(CourierFragment())
            }
            2 -> {
                titleList.add(getString(R.string.keeper))
                list.add(KeeperFragment())
                v_tab_layout.setSelectedTabIndicatorColor(resources.getColor(com.velmebex.express.update.R.color.color_f0f0))
            }
            3 -> {
                titleList.add(getString(R.string.courier))
                titleList.add(getString(R.string.keeper))
                list.add(CourierFragment())
                list.add(KeeperFragment())
            }
        }

        v_viewpager.adapter =
                TabPagerAdapter(
                        childFragmentManager,
                        titleList, list)
        
        v_viewpager.onPageChangeListener {
            onPageSelected {
                // The selected page index is used directly as an index into list. Only fragments
                // already attached get onHiddenChanged(false).
                list[it].run {
                    if (isAdded) onHiddenChanged(false)
                }
            }
        }

        // This runs after the adapter is set, so the tabs are built from the adapter's titles.
        v_tab_layout.setupWithViewPager(v_viewpager, true)
    }

}
