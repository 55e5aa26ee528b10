/*
 * Shows a paged, pull-to-refresh list of parcels for one funds item and date, taken from the
 * fragment arguments, and opens a parcel's detail screen when a row is tapped. The refresh
 * layout's delegate drives all loading: a refresh resets the page to 1, and a load-more continues
 * from the current page. Both go through getData, which fetches a page of ten and then replaces or
 * extends the shared parcel list before handing it to the adapter.
 */
package com.velmebex.express.funds

import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import cn.bingoogolapple.refreshlayout.BGAMoocStyleRefreshViewHolder
import cn.bingoogolapple.refreshlayout.BGARefreshLayout

import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.bigbar.ParcelDetailFragment
import com.velmebex.express.courier.R
import com.velmebex.express.funds.adapter.FundsParcelListAdapter
import com.velmebex.express.parcel.data.DetailParcelData

import java.io.Serializable

import kotlinx.android.synthetic.main.fragment_funds_parcellist.*

import retrofit2.Retrofit

class FundsListParcelFragment : LoggingFragment() {
    /**
     * Date string from the business_data argument, sent as the businessDate query; while it is
     * null, getData does nothing.
     */
    private var businessData: String? = null
    private var haveMore: Boolean = false
    private lateinit var mAdapter: FundsParcelListAdapter
    private var mParcelList = ArrayList<DetailParcelData>()
    private var itemCode: Int = -1
    private var pageNum: Int = 1
    override fun getLayoutRes(): Int {
        return R.layout.fragment_funds_parcellist
    }

    /**
     * Builds a Retrofit client on each call and awaits one page. A response that is null, has a
     * code other than 1, or has null data or items leaves the list and page number unchanged,
     * though both spinners are still stopped.
     */
    private fun getData() {
        if (itemCode < 1 || businessData == null) return
        lifecycleScope.launchWhenCreated {
            val fundsDetailList = Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl()).build()
                    .create(FundsService::class.java)
                    .getFundDetailList(itemCode, businessData.toString(), pageNum, 10)
                    .awaitFlashResponse()
            // The view may be gone by the time the request returns; in that case nothing is
            // touched.
            if (rl_refresh == null) return@launchWhenCreated
            // Read before endLoadingMore clears the loading state, so the result still tells
            // whether to append or replace.
            val wasLoadingMore = rl_refresh.isLoadingMore
            rl_refresh.endLoadingMore()
            rl_refresh.endRefreshing()
            fundsDetailList?.takeIf { it.code == 1 }?.data?.run {
                items?.let {
                    // A full page suggests more may follow: with 25 rows on the server, pages of
                    // 10, 10 and 5 give true, true, false.
                    haveMore = it.size == 10
                    if (wasLoadingMore) {
                        mParcelList.addAll(it)
                    } else {
                        mParcelList.clear()
                        mParcelList.addAll(it)
                    }
                    pageNum++
                    mAdapter.changeData(mParcelList)
                }
            }
        }
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        initRefreshLayout()
        mAdapter = FundsParcelListAdapter(_mActivity.applicationContext)
        lv_funds_parcel.adapter = mAdapter
        // The item code is read and the first load started only when business_data is present;
        // without it, getData's guard keeps the list empty.
        arguments?.getString("business_data")?.let {
            businessData = it
            itemCode = arguments!!.getInt("item_code")
            rl_refresh.beginRefreshing()
        }
        lv_funds_parcel.setOnItemClickListener { parent, view, position, id ->
            val fragment = ParcelDetailFragment()
            val bundle = Bundle()
            // Position indexes mParcelList directly, which matches the rows because the adapter is
            // always given this same list.
            bundle.putSerializable("parcelData", mParcelList[position] as Serializable)
            bundle.putBoolean("price_realness", true)

            fragment.arguments = bundle
            start(fragment)
        }
        list_parcel_title.back.setOnClickListener {
            _mActivity.onBackPressed()
        }

    }


    private val mRefreshDelegate = object : BGARefreshLayout.BGARefreshLayoutDelegate {
        override fun onBGARefreshLayoutBeginRefreshing(refreshLayout: BGARefreshLayout?) {
            pageNum = 1
            getData()
        }

        // Returning true keeps the footer loading until getData ends it; returning false, after
        // the hint toast, refuses the load-more.
        override fun onBGARefreshLayoutBeginLoadingMore(refreshLayout: BGARefreshLayout?): Boolean {
            return if (haveMore) {
                getData()
                true
            } else {
                Toast.makeText(requireActivity(), R.string.hint_no_more, Toast.LENGTH_SHORT).show()
                rl_refresh.endLoadingMore()
                false
            }
        }

    }

    /**
     * Runs before beginRefreshing in onViewPrepared because it installs the delegate that the
     * refresh triggers.
     */
    private fun initRefreshLayout() {
        val refreshViewHolder = BGAMoocStyleRefreshViewHolder(context, true)
        refreshViewHolder.setOriginalImage(R.drawable.flash)
        refreshViewHolder.setUltimateColor(com.velmebex.express.update.R.color.color_ffd1)
        refreshViewHolder.setLoadingMoreText(resources.getString(R.string.load_moredata))
        rl_refresh.setDelegate(mRefreshDelegate)
        rl_refresh.setRefreshViewHolder(refreshViewHolder)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
