/*
 * Builds a two-tab screen, one tab for uncleared funds and one for closed accounts, each a
 * fragment paged by vp_funds and labelled by filter_complete. initData must run before initView,
 * because initView hands the lateinit mAdapter to the pager. Selecting a page swaps the two tab
 * text colours.
 */
package com.velmebex.express.funds

import android.graphics.Color
import android.os.Bundle
import android.view.View
import com.velmebex.core.fragment.BaseTabFragment
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.courier.R
import com.velmebex.express.funds.adapter.FundsAdapter
import kotlinx.android.synthetic.main.fragment_funds.*
import org.jetbrains.anko.support.v4.onPageChangeListener

class FundsFragment : LoggingFragment() {
    lateinit var mAdapter: FundsAdapter

    override fun getLayoutRes(): Int {
        return R.layout.fragment_funds
    }
    private fun initData() {
        val titles = arrayListOf<String>()
        titles.add(resources.getString(R.string.Uncleared))
        titles.add(resources.getString(R.string.closed_account))
        val fragments = arrayListOf<BaseTabFragment>()
        fragments.apply {
            add(UnSubmitFragment())
            add(SubmittedFragment())
        }
        // Titles and fragments are paired by index, so both lists must keep the same order.
        mAdapter = FundsAdapter(_mActivity.supportFragmentManager, titles, fragments)
        funds_tilte.back.setOnClickListener{
            _mActivity.finish()
        }
    }

    private fun initView() {
        vp_funds.adapter = mAdapter
        // Page 0 gets blue normal and red selected colours, and page 1 the reverse, so the colours
        // flip on every swipe.
        vp_funds.onPageChangeListener {
            onPageSelected { position ->
                if(position==0){
                    filter_complete.setTabTextColors(Color.BLUE,Color.RED)
                }else{
                    filter_complete.setTabTextColors(Color.RED,Color.BLUE)
                }
            }
        }
        //关联ViewPager和TabLayout
        filter_complete.setupWithViewPager(vp_funds, true)
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        // initData creates mAdapter, and initView reads it; swapping these calls would touch an
        // uninitialised lateinit.
        initData()
        initView()
    }
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
