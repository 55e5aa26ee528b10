/*
 * Shows a paged, pull-to-refresh list of cash-on-delivery fund entries for one business value and
 * item code taken from the fragment arguments. onViewPrepared sets up the title, refresh layout
 * and adapter, reads the arguments and starts a refresh when "business_data" is present. The
 * refresh delegate drives getData: a pull-down resets pageNum to 1, and a load-more asks for the
 * next page only while haveMore is set. getData fetches ten entries through a Retrofit service,
 * ends both indicators, then replaces or extends mParcelList and passes it to the adapter. Tapping
 * a row opens the parcel detail for that entry's pno.
 */
package com.velmebex.express.funds

import android.os.Bundle
import android.view.View
import android.widget.ListView
import android.widget.TextView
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
import com.velmebex.express.funds.adapter.ArrivalListAdpter
import com.velmebex.express.parcel.data.DetailParcelData
import com.velmebex.ids.R.id as ViewIds
import com.velmebex.widget.titlebar.TitleBar
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ArrivalPayFragment : LoggingFragment() {

    /**
     * Next page to request, starting at 1; reset on pull-down and advanced only after a successful
     * page.
     */
    private var pageNum = 1
    /**
     * True when the last page came back full; e.g. 10 items sets it and 7 clears it.
     */
    private var haveMore = false
    /**
     * Must be positive for getData to request anything; the -1 default blocks fetching until
     * onViewPrepared reads "item_code".
     */
    var itemCode = -1
    private var mRefreshDelegate: BGARefreshLayout.BGARefreshLayoutDelegate =
        object : BGARefreshLayout.BGARefreshLayoutDelegate {
            override fun onBGARefreshLayoutBeginRefreshing(refreshLayout: BGARefreshLayout?) {
                pageNum = 1
                getData()
            }

            override fun onBGARefreshLayoutBeginLoadingMore(refreshLayout: BGARefreshLayout?): Boolean {
                // With no further page, the hint is shown and the loading indicator is ended here,
                // because getData is not called to end it.
                return if (haveMore) {
                    getData()
                    true
                } else {
                    Toast.makeText(requireActivity(), R.string.hint_no_more, Toast.LENGTH_SHORT)
                        .show()
                    requireView().findViewById<BGARefreshLayout>(ViewIds.rl_refresh).endLoadingMore()
                    false
                }
            }
        }
    private fun getData() {

        // Without business data or a positive item code no request is made, but both indicators
        // are still ended so the layout does not keep spinning.
        if (businessData == null || itemCode<=0){
            requireView().findViewById<BGARefreshLayout>(ViewIds.rl_refresh).endLoadingMore()
            requireView().findViewById<BGARefreshLayout>(ViewIds.rl_refresh).endRefreshing()
            return
        }

        lifecycleScope.launchWhenCreated {

            // A new Retrofit instance is built on every call, using the shared OkHttp client and
            // the base URL from fetchCallUrl.
            val fundsService = Retrofit.Builder()
                .client(OKHttpWrapper.getClientInstance())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(fetchCallUrl())
                .build()
                .create(FundsService::class.java)


            // The last argument is the page size of 10, which the size check for haveMore below
            // relies on.
            val fundsDetailList = fundsService.getFundDetailList(
                itemCode,
                businessData.toString(),
                pageNum,
                10
            ).awaitFlashResponse()
            // If the view was destroyed while the request was pending, the result is dropped.
            val refreshLayout = view?.findViewById<BGARefreshLayout>(ViewIds.rl_refresh) ?: return@launchWhenCreated
            // Read before the indicators are ended, so it reflects the request that produced this
            // page and decides append versus replace.
            val loadingMore = refreshLayout.isLoadingMore
            refreshLayout.endLoadingMore()
            refreshLayout.endRefreshing()
            // Only code 1 counts as success; any other code or a null result leaves the list and
            // pageNum unchanged.
            if (fundsDetailList?.code == 1) {
                fundsDetailList?.data?.items?.let { items ->
                    haveMore = (items.size == 10)

                    // Items are appended when the request was a load-more. Otherwise they
                    // replace the list.
                    if (loadingMore) {
                        mParcelList.addAll(items)
                    } else {
                        mParcelList.clear()
                        mParcelList.addAll(items)
                    }
                    // E.g. after a refresh pageNum goes from 1 to 2, so the next load-more asks
                    // for page 2.
                    pageNum++
                    mAdapter.changeDatas(mParcelList)
                }
            }
        }
    }


    var businessData: String?=null

    override fun getLayoutRes(): Int {
        return R.layout.cod_fragment
    }


    lateinit var mAdapter: ArrivalListAdpter
    /**
     * Row positions in the click listener index into this list, which is the same list handed to
     * the adapter.
     */
    private val mParcelList: ArrayList<DetailParcelData> = ArrayList()
    private fun initRefreshLayout() {
        // 为BGARefreshLayout 设置代理
        requireView().findViewById<BGARefreshLayout>(ViewIds.rl_refresh).setDelegate(mRefreshDelegate)
        // 设置下拉刷新和上拉加载更多的风格
        val refreshViewHolder = BGAMoocStyleRefreshViewHolder(context, true)
        refreshViewHolder.setOriginalImage(R.drawable.flash)
        refreshViewHolder.setUltimateColor(com.velmebex.express.update.R.color.color_ffd1)
        refreshViewHolder.setLoadingMoreText(resources.getString(R.string.load_moredata))
        requireView().findViewById<BGARefreshLayout>(ViewIds.rl_refresh).setRefreshViewHolder(refreshViewHolder)
    }
    private fun initTitle() {
        requireView().findViewById<TitleBar>(ViewIds.tilte).back.setOnClickListener {
            _mActivity.finish()
        }
        requireView().findViewById<TitleBar>(ViewIds.tilte).tvTitle.text = resources.getString(R.string.cash_on_delivery)
        requireView().findViewById<TextView>(ViewIds.flag).text = resources.getString(R.string.cash_on_delivery)
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        initTitle()
        initRefreshLayout()
        mAdapter = ArrivalListAdpter(_mActivity.applicationContext)
        requireView().findViewById<ListView>(ViewIds.lv_cod).setAdapter(mAdapter)
        requireView().findViewById<ListView>(ViewIds.lv_cod).setOnItemClickListener { parent, view, position, id ->
            start(ParcelDetailFragment().apply {
                arguments = Bundle()
                arguments?.putString("pno", mParcelList[position].pno)
                arguments?.putBoolean("price_realness",true)
            })
        }
        arguments?.let {
            // The refresh starts only when "business_data" is present; a missing "item_code" reads
            // as 0, and getData then stops at its guard.
            if (it.getString("business_data")!=null){
                businessData = it.getString("business_data")
                itemCode = requireArguments().getInt("item_code")
                requireView().findViewById<BGARefreshLayout>(ViewIds.rl_refresh).beginRefreshing()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
