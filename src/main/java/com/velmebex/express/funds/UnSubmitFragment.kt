/*
 * Shows a paged list of fund items loaded through a Retrofit service, with pull-to-refresh and
 * load-more driven by a BGARefreshLayout. The refresh delegate resets pageNum and sets isRefresh
 * before calling getData. getData awaits the response and, if it is still the newest request,
 * stops the indicators, merges the items into mFundsDataList and advances the page. haveMore,
 * taken from the size of the last page, decides whether load-more fetches again. Tapping an item
 * opens CourierShellActivity hosting one of four fragments, passed the item's category and
 * business text.
 */
package com.velmebex.express.funds

import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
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
import org.jetbrains.anko.internals.AnkoInternals
import retrofit2.Retrofit

class UnSubmitFragment : LoggingFragment() {

    /**
     * Sent as the first argument of getFundsNewList; nothing in this class reassigns it, so every
     * request sends 0.
     */
    private var unClose:Int = 0;
    /**
     * Next page to request: reset to 1 on refresh and incremented only after a successful page is
     * merged.
     */
    var pageNum:Int = 1;
    /**
     * Also the threshold for haveMore: a page shorter than this is treated as the last one.
     */
    private val pageSize:Int = 10;


    companion object {
        /**
         * Bundle keys read by the fragments opened from the item click handlers below.
         */
        const val ITEM_CODE:String = "item_code";
        const val BOSSINESS_DATA:String = "business_data";

    }

    private lateinit var mAdapter:FundsRecyclerAdapter
    private val mFundsDataList = ArrayList<NewItemData>();
    private var isRefresh = false;
    private var haveMore = true;
    /**
     * Request counter used to drop stale responses, since refresh and load-more can overlap.
     */
    private var loadCount = 0

    private fun getData() {
        // Example: load-more starts load 2, then a refresh starts load 3; when load 2 returns, 2
        // != 3, so its items are never appended to the refreshed list.
        val load = ++loadCount
        lifecycleScope.launchWhenCreated {
            val fundsNewList = Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build()
                    .create(FundsService::class.java)
                    .getFundsNewList(unClose, pageNum, pageSize)
            val data = fundsNewList.awaitFlashResponse();
            // A stale response returns before touching the indicators, leaving them to the newer
            // request.
            if (load != loadCount) return@launchWhenCreated
            //停止刷新
            getView()?.findViewById<BGARefreshLayout>(R.id.rl_refresh)?.endLoadingMore()
            getView()?.findViewById<BGARefreshLayout>(R.id.rl_refresh)?.endRefreshing()
            // Only code 1 counts as success; otherwise the list, pageNum and haveMore stay
            // unchanged.
            data?.takeIf { it.code == 1 }?.let {
                it.data?.let {
                    it.items?.apply {
                        // Clearing waits for the first page to arrive, so old items stay visible
                        // during a refresh. After a failed refresh isRefresh stays true, so the
                        // next success still clears.
                        if (isRefresh) {
                            mFundsDataList.clear();
                            isRefresh = false;
                        }
                        // Example: 10 items gives haveMore true and the next page is requested; 7
                        // items gives false.
                        haveMore = size >= pageSize;
                        mFundsDataList.addAll(this);
                        pageNum++;
                        mAdapter.updateData(mFundsDataList);
                        // The empty-state frame is visible only when the merged list has no items.
                        getView()?.findViewById<FrameLayout>(R.id.fl_nodata)?.visibility = if (mFundsDataList.size > 0) View.GONE else View.VISIBLE;

                    }

                }
            }

        }
    }

    private fun initRefreshLayout() {

        val mMoocStyleRefreshViewHolder = BGAMoocStyleRefreshViewHolder(context, true)
        mMoocStyleRefreshViewHolder.setOriginalImage(R.drawable.flash)
        mMoocStyleRefreshViewHolder.setUltimateColor(com.velmebex.express.update.R.color.color_ffd1)
        mMoocStyleRefreshViewHolder.setLoadingMoreText(resources.getString(R.string.load_moredata))
        // Needs the view to exist, which holds when called from onViewPrepared.
        getView()!!.findViewById<BGARefreshLayout>(R.id.rl_refresh).setDelegate(mRefreshDelegate);
        getView()!!.findViewById<BGARefreshLayout>(R.id.rl_refresh).setRefreshViewHolder(mMoocStyleRefreshViewHolder)
    }

    private val mRefreshDelegate = object : BGARefreshLayout.BGARefreshLayoutDelegate {
        override fun onBGARefreshLayoutBeginRefreshing(refreshLayout: BGARefreshLayout?) {
            isRefresh = true;
            pageNum = 1;
            getData()
        }

        override fun onBGARefreshLayoutBeginLoadingMore(refreshLayout: BGARefreshLayout?): Boolean {
            // With no further pages, the load-more indicator is ended at once instead of waiting
            // for a response that is never requested.
            return if (!haveMore) {
                Toast.makeText(requireActivity(), R.string.hint_no_more, Toast.LENGTH_SHORT).show()
                getView()!!.findViewById<FrameLayout>(R.id.fl_nodata).visibility = View.GONE
                getView()!!.findViewById<BGARefreshLayout>(R.id.rl_refresh).endLoadingMore();
                false
            } else {
                // Uses the current pageNum, which the last success already advanced to the next
                // page.
                getData()
                true
            }
        }
    }

    private fun initView() {
        mAdapter = FundsRecyclerAdapter();
        val mLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL,false)
        getView()!!.findViewById<RecyclerView>(R.id.rv_funds).layoutManager=mLayoutManager;
        getView()!!.findViewById<RecyclerView>(R.id.rv_funds).adapter = mAdapter;
        //设置条目之间的间距
        getView()!!.findViewById<RecyclerView>(R.id.rv_funds).addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                super.getItemOffsets(outRect, view, parent, state)
                //拿到该Item的position
                val position = parent.getChildAdapterPosition(view)
                // Adds top spacing to every item except the first, giving gaps only between items.
                if (position > 0) {
                    outRect.top = resources.getDimension(com.velmebex.express.update.R.dimen.view_margin_padding_10).toInt()
                }

            }
        })
        mAdapter.setOnItemClickListener(object : FundsRecyclerAdapter.OnItemClickListener {

            // All four handlers open CourierShellActivity with the same fragment_class_name and
            // params keys; only the target fragment differs.
            override fun onItemClick(item_category: Int, bussiness: String) {
                AnkoInternals.internalStartActivity(requireActivity(), CourierShellActivity::class.java, arrayOf(
                        "fragment_class_name" to FundsListParcelFragment::class.java.canonicalName,
                        "params" to Bundle().apply {
                            putInt(ITEM_CODE, item_category);
                            putString(BOSSINESS_DATA, bussiness);
                        }))

            }

            override fun onItemClickArrival(item_category: Int, business: String) {
                AnkoInternals.internalStartActivity(requireActivity(), CourierShellActivity::class.java, arrayOf(
                        "fragment_class_name" to ArrivalPayFragment::class.java.canonicalName,
                        "params" to Bundle().apply {
                            putInt(ITEM_CODE, item_category);
                            putString(BOSSINESS_DATA, business);
                        }))
            }

            override fun onItemClickCod(item_category: Int, business: String) {
                AnkoInternals.internalStartActivity(requireActivity(), CourierShellActivity::class.java, arrayOf(
                        "fragment_class_name" to CODParcelFragment::class.java.canonicalName,
                        "params" to Bundle().apply {
                            putInt(ITEM_CODE, item_category);
                            putString(BOSSINESS_DATA, business);
                        }))
            }

            override fun onItemMaterialList(item_category: Int, business_date_text: String) {
                AnkoInternals.internalStartActivity(requireActivity(), CourierShellActivity::class.java, arrayOf(
                        "fragment_class_name" to MaterialSellListFragment::class.java.canonicalName,
                        "params" to Bundle().apply {
                            putInt(ITEM_CODE, item_category);
                            putString(BOSSINESS_DATA, business_date_text);
                        }))
            }

        })

    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // On becoming visible again, the empty state is hidden and beginRefreshing goes through
        // the delegate, which resets to page 1.
        if (!hidden) {
            getView()!!.findViewById<FrameLayout>(R.id.fl_nodata).visibility = View.GONE
            getView()!!.findViewById<BGARefreshLayout>(R.id.rl_refresh).beginRefreshing()

        }
    }

    override fun getLayoutRes(): Int {
     return R.layout.fragment_list_funds;
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        // The adapter must exist before the refresh layout starts, because getData calls
        // mAdapter.updateData.
        initView()
        initRefreshLayout()
        getView()!!.findViewById<BGARefreshLayout>(R.id.rl_refresh).beginRefreshing()
    }
    override fun onDestroyView() {
        super.onDestroyView()

    }
}
