package com.velmebex.express.main.adapter

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter as l
import com.velmebex.core.fragment.BaseTabFragment

 class   TabPagerAdapter(fm: FragmentManager,titles : List<String>,list:List<BaseTabFragment>) : l (fm) {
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
