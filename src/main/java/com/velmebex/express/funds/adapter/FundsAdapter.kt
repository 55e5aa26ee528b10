/*
 * Backs a ViewPager with a fixed set of tab fragments and their titles, both copied into private
 * lists at construction.
 */
package com.velmebex.express.funds.adapter

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.velmebex.core.fragment.BaseTabFragment

class FundsAdapter(fm: FragmentManager, titles:ArrayList<String>, list:ArrayList<BaseTabFragment>):FragmentPagerAdapter(fm){
    private val titleList = ArrayList<String>()
    private val fragmentList:ArrayList<BaseTabFragment> = ArrayList()
    init {
        titleList.addAll(titles)
        fragmentList.addAll(list)
    }
    override fun getCount(): Int {
        return fragmentList.size
    }

    /**
     * Titles match fragments by index, and getCount comes from the fragments, so titles needs at
     * least as many entries as list.
     */
    override fun getPageTitle(position: Int): CharSequence {
        return titleList[position]
    }

    override fun getItem(position: Int): BaseTabFragment {

        return fragmentList[position]
    }

}
