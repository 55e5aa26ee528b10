/*
 * Serves a fixed list of tab fragments and their titles to a ViewPager, copying both lists. The
 * count comes from the fragments, so there must be at least as many titles, or getPageTitle goes
 * out of range.
 */
package com.velmebex.express.main.adapter

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.velmebex.core.fragment.BaseTabFragment

 class   TabPagerAdapter(fm: FragmentManager,titles : List<String>,list:List<BaseTabFragment>) : FragmentPagerAdapter (fm) {
    private val titleList = ArrayList<String>()
    private val fragmentList = ArrayList<BaseTabFragment>()
    init {
        titleList.addAll(titles)
        fragmentList.addAll(list)
    }

    override fun getCount(): Int {
        return fragmentList.size
    }

    override fun getItem(i: Int): BaseTabFragment {
        return fragmentList[i];
    }

    override fun getPageTitle(position: Int): CharSequence {
        return titleList.get(position)
    }
}
