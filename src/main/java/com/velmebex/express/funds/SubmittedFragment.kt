/*
 * Shows a paged, pull-to-refresh list of funds items loaded from FundsService and opens a detail
 * screen when an item is tapped. Setup in onViewPrepared wires the adapter, the click listener and
 * the refresh layout, then starts a refresh. The refresh delegate drives getData: a pull resets to
 * page 1, and loading more asks for the next page while haveMore is set. getData talks to the
 * network and then updates pageNum, haveMore, isRefresh and the shared mFundsDataList, which holds
 * every page loaded since the last refresh.
 */
package com.velmebex.express.funds

import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.refreshlayout.BGAMoocStyleRefreshViewHolder
import cn.bingoogolapple.refreshlayout.BGARefreshLayout
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.courier.R
import com.velmebex.express.funds.adapter.FundsRecyclerAdapter
import com.velmebex.express.funds.data.NewItemData
import com.velmebex.express.main.CourierShellActivity
import kotlinx.android.synthetic.main.fragment_list_funds.*
import org.jetbrains.anko.internals.AnkoInternals
import retrofit2.Retrofit

class SubmittedFragment : LoggingFragment() {
    var pageNum =1 // 页码
    private var PAGESIZE=10// 分页
    private var haveMore = true//是否需要更多
    private var isRefresh = true// 是否是刷新
    /**
     * Holds all pages loaded since the last refresh; the whole list is handed to the adapter after
     * each page arrives.
     */
    private val mFundsDataList = ArrayList<NewItemData>()// 数据列表
    lateinit var mAdapter: FundsRecyclerAdapter

    override fun getLayoutRes() = R.layout.fragment_list_funds

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        // The adapter must exist before initListener runs, because it sets the listener on this
        // lateinit field.
        mAdapter = FundsRecyclerAdapter()
        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        rv_funds.layoutManager = layoutManager
        rv_funds.adapter = mAdapter
        //添加分隔线
        rv_funds.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                super.getItemOffsets(outRect, view, parent, state)
                // True for every adapter position above 0, so only the first row gets no top gap.
                // A view whose position is -1 also gets no gap.
                val isFirst = parent.getChildAdapterPosition(view) > 0
                if (isFirst) {
                    outRect.top = resources.getDimension(com.velmebex.express.update.R.dimen.view_margin_padding_10).toInt()
                }
            }
        })
        initListener()
        initRefreshLayout()
        // initRefreshLayout must run first, so the delegate is set when this refresh fires and
        // calls getData for page 1.
        rl_refresh.beginRefreshing()
    }
    //初始化 监听item
    private fun initListener() {
        // Each callback opens CourierShellActivity, naming the fragment class to host and a bundle
        // with item_code and business_data. They differ only in which fragment they pass.
        mAdapter.setOnItemClickListener(object : FundsRecyclerAdapter.OnItemClickListener {
            override fun onItemClick(item_category: Int,bussiness:String) {
              //费用明细——费用列表界面
                AnkoInternals.internalStartActivity(
                    requireActivity(),
                    CourierShellActivity::class.java,
                    arrayOf(
                        "fragment_class_name" to FundsListParcelFragment::class.java.canonicalName,
                        "params" to Bundle().apply {
                            putInt("item_code", item_category)
                            putString("business_data", bussiness)
                        }
                    )
                )
            }

            override fun onItemClickArrival(item_category: Int,business:String) {
                //费用明细——到件不付详情界面
                AnkoInternals.internalStartActivity(
                    requireActivity(),
                    CourierShellActivity::class.java,
                    arrayOf(
                        "fragment_class_name" to ArrivalPayFragment::class.java.canonicalName,
                        "params" to Bundle().apply {
                            putInt("item_code", item_category)
                            putString("business_data", business)
                        }
                    )
                )
            }
            override fun onItemClickCod(item_category: Int,business:String) {
                //费用明细——货再荷，货到付款详情界面
                AnkoInternals.internalStartActivity(
                    requireActivity(),
                    CourierShellActivity::class.java,
                    arrayOf(
                        "fragment_class_name" to CODParcelFragment::class.java.canonicalName,
                        "params" to Bundle().apply {
                            putInt("item_code", item_category)
                            putString("business_data", business)
                        }
                    )
                )
            }

            override fun onItemMaterialList(item_category: Int, business_date_text: String) {
                //费用明细——物料售卖列表界面
                AnkoInternals.internalStartActivity(
                    requireActivity(),
                    CourierShellActivity::class.java,
                    arrayOf(
                        "fragment_class_name" to MaterialSellListFragment::class.java.canonicalName,
                        "params" to Bundle().apply {
                            putInt("item_code", item_category)
                            putString("business_data", business_date_text)
                        }
                    )
                )
            }
        })
    }

    //初始化刷新
    private fun initRefreshLayout() {
        //创建下拉刷新的样式
        val mNormalRefreshViewHolder =
            BGAMoocStyleRefreshViewHolder(context, true)
        mNormalRefreshViewHolder.setOriginalImage(R.drawable.flash)//设置下拉刷新的图片
        mNormalRefreshViewHolder.setUltimateColor(com.velmebex.express.update.R.color.color_ffd1)//设置下拉刷新的背景色
        val moredata = resources.getString(R.string.load_moredata)
        mNormalRefreshViewHolder.setLoadingMoreText(moredata)//“加载更多”文本为“load_moredata”
        //设置监听器
        rl_refresh.setDelegate(mRefreshDelegate)
        //把创建好的样式设置到RefreshLayout
        rl_refresh.setRefreshViewHolder(mNormalRefreshViewHolder)
    }

    /**
     * 下拉刷新的回调
     */
    private val mRefreshDelegate = object : BGARefreshLayout.BGARefreshLayoutDelegate {
        override fun onBGARefreshLayoutBeginLoadingMore(refreshLayout: BGARefreshLayout?): Boolean {
            // Returning true keeps the loading-more footer showing until getData calls
            // endLoadingMore. Returning false ends it here, after the no-more hint.
            if (haveMore) {
                getData()
                return true
            }
            Toast.makeText(requireActivity(), R.string.hint_no_more, Toast.LENGTH_SHORT).show()
            fl_nodata.visibility =
                View.GONE
            rl_refresh.endLoadingMore()
            return false
        }

        override fun onBGARefreshLayoutBeginRefreshing(refreshLayout: BGARefreshLayout?) {
            // Setting isRefresh makes getData clear the old list before adding page 1.
            isRefresh = true
            pageNum = 1
            getData()
        }
    }

    private fun getData() {
        // The request asks for a fixed first argument of 1, then pageNum and PAGESIZE. A response
        // counts only when its code is 1; any other response becomes null and leaves the list,
        // pageNum and haveMore unchanged.
        lifecycleScope.launchWhenCreated {
            //已提交-----待结款的数据列表
            var result = Retrofit.Builder()
                .client(OKHttpWrapper.getClientInstance())
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .baseUrl(fetchCallUrl())
                .build()
                .create(FundsService::class.java)
                .getFundsNewList(
                1,pageNum,PAGESIZE
            ).awaitFlashResponse().let {
                if (it?.code == 1) {
                    it
                } else {
                    null
                }
            }
            // Work goes on only while the no-data view can still be found. Both refresh indicators
            // are then stopped, whether or not the request succeeded.
            if (fl_nodata!=null) {
                rl_refresh?.endLoadingMore()
                rl_refresh?.endRefreshing()
                result?.let {
                    val data = it.data
                    data?.let {
                        val mData = data.items
                        mData?.let {

                            if (isRefresh) {
                                mFundsDataList.clear()
                            }
                            // A full page suggests more data. With PAGESIZE 10, a page of 10 items
                            // keeps haveMore true, while a page of 7 sets it false, so the next
                            // load-more shows the no-more hint.
                            haveMore = it.size >= PAGESIZE
                            mFundsDataList.addAll(it)
                            // pageNum moves forward only after a page is added. For example, after
                            // a refresh loads page 1 it becomes 2, and the next load-more asks for
                            // page 2.
                            pageNum++
                            mAdapter.updateData(mFundsDataList)
                        }
                    }
                }
                // The no-data view shows only when nothing has been loaded at all. This also
                // covers a failed first request.
                fl_nodata.visibility =
                    if (mFundsDataList.size > 0) View.GONE else View.VISIBLE
                // Later calls append to the list until a pull-to-refresh sets this flag again.
                isRefresh = false

            }
        }
    }

    /**
     * 页面重新显示时刷新数据
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // When the fragment is shown again, beginRefreshing goes through the delegate and reloads
        // from page 1. The no-data view stays hidden until that response comes back.
        if (!hidden) {
            fl_nodata?.visibility = View.GONE
            rl_refresh?.beginRefreshing()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
