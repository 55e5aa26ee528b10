/*
 * Shows a paged list of reimbursement items loaded over the network, with pull-to-refresh and
 * load-more driven by a BGARefreshLayout. onViewPrepared builds the adapter, the refresh layout
 * and the click handlers, then starts a refresh. The refresh delegate resets pageNum and sets
 * isRefresh before calling getNetData. getNetData adds each page to mListData and moves pageNum
 * forward, and its finally block toggles the empty view and stops the refresh and load-more
 * animations. Coming back from the fill screen with RESULT_OK starts another refresh from page 1.
 */
package com.velmebex.express.reimbursement

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.refreshlayout.BGAMoocStyleRefreshViewHolder
import cn.bingoogolapple.refreshlayout.BGARefreshLayout
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.call.FlashErrorResponse
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.courier.R
import com.velmebex.express.login.Login
import com.velmebex.express.reimbursement.adpater.ReimbursementAdapter
import com.velmebex.ids.R.id as ViewIds
import com.velmebex.widget.titlebar.TitleBar
import java.io.IOException
import retrofit2.Retrofit

class ReimbursementFragment : LoggingFragment() {
    /**
     * Request code passed to startForResult and matched again in onFragmentResult.
     */
    val SUBMITREIMBURSEMENT = 10001
    val mListData: ArrayList<ItemReimBursement> = arrayListOf()
    lateinit var mAdapter: ReimbursementAdapter
    var pageNum = 1
    val PAGESIZE = 10
    /**
     * Becomes false once a page comes back short, and from then on load-more shows the hint toast
     * instead of fetching.
     */
    var haveMore = true
    /**
     * Set only by the refresh callback; tells getNetData to replace the rows and to call
     * endRefreshing, and is reset in its finally block.
     */
    var isRefresh: Boolean = false
    val mRefreshDelegate = object : BGARefreshLayout.BGARefreshLayoutDelegate {
        override fun onBGARefreshLayoutBeginRefreshing(refreshLayout: BGARefreshLayout?) {
            isRefresh = true
            pageNum = 1
            getNetData()
        }

        override fun onBGARefreshLayoutBeginLoadingMore(refreshLayout: BGARefreshLayout?): Boolean {
            if (haveMore) {
                getNetData()
            } else {
                Toast.makeText(
                    requireActivity(),
                    R.string.hint_no_more,
                    Toast.LENGTH_SHORT
                ).show()
                requireView().findViewById<BGARefreshLayout>(ViewIds.rl_refresh).endLoadingMore()
                // The return value reports whether a fetch was started; in this branch the
                // load-more indicator is stopped at once.
                return false
            }
            return true
        }
    }

    private fun getNetData() {
        // Each call builds a new Retrofit instance and asks for page pageNum of PAGESIZE items.
        lifecycleScope.launchWhenCreated {
            try {
                val reimbureseList = Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build()
                    .create(ReimburesementService::class.java)
                    .getReimbureseList(pageNum, PAGESIZE).awaitFlashResponse(false, true, true)
                // the view may already be gone when the response arrives
                view?.findViewById<LinearLayout>(ViewIds.fl_nodata) ?: return@launchWhenCreated
                reimbureseList?.data?.items?.let { itemList ->
                    haveMore = itemList.isNotEmpty() && itemList.size >= PAGESIZE
                    if (isRefresh) {
                        // Rows are cleared only on refresh, so load-more pages pile up behind the
                        // earlier ones.
                        mListData.clear()
                    }
                    mListData.addAll(itemList)
                    // pageNum moves forward only after a page arrives, so a failed request retries
                    // the same page next time.
                    pageNum++
                }
                mAdapter.updateData(mListData)

            } catch (e: FlashErrorResponse) {
                // This one error code sends the user through Login.instance.reLogin instead of
                // showing the server message.
                if (e.errorResponse.code ==
                    100112
                ) {
                    Login.instance.reLogin()
                } else {
                    Toast.makeText(
                        requireActivity(),
                        e.errorResponse.message,
                        Toast.LENGTH_LONG
                    ).show()
                }
            } catch (e: IOException) {
                Toast.makeText(requireActivity(), R.string.network_is_unreachable, Toast.LENGTH_SHORT).show()
            } finally {
                // The finally block runs after success, after a caught error and after the early
                // return, and view may be null here, hence the safe calls.
                val findViewById = view?.findViewById<LinearLayout>(ViewIds.fl_nodata)
                // The empty view shows whenever no rows are held, including after a failed first
                // load.
                if (mListData.size == 0) findViewById?.visibility = View.VISIBLE else findViewById?.visibility = View.GONE
                val findViewById1 = view?.findViewById<BGARefreshLayout>(ViewIds.rl_refresh)
                // A null layout counts as not loading more.
                if (findViewById1?.isLoadingMore ?: false) {
                    findViewById1?.endLoadingMore()
                }
                if (isRefresh) {
                    findViewById1?.endRefreshing()
                }
                isRefresh = false
            }
        }
    }


    override fun getLayoutRes(): Int {
        return R.layout.fragment_reimbursement
    }

    private fun initData() {
        mAdapter = ReimbursementAdapter()
        val linearLayoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        // The adapter is stored in mAdapter before initListener runs, because that method
        // registers the item click listener on it.
        requireView().findViewById<RecyclerView>(ViewIds.rv_fee_reimbursement).layoutManager = linearLayoutManager
        requireView().findViewById<RecyclerView>(ViewIds.rv_fee_reimbursement).adapter = mAdapter
    }

    private fun initListener() {
        requireView().findViewById<TitleBar>(ViewIds.reimbursement_title).back.setOnClickListener {
            _mActivity.finish()
        }
        requireView().findViewById<TextView>(ViewIds.to_fill_reimbursement).setOnClickListener {
            startForResult(FillReimbursementFragment(), SUBMITREIMBURSEMENT)
        }

        mAdapter.setOnItemClickListener(object : ReimbursementAdapter.OnItemClickListener {
            override fun onItemClick(item: Any?, view: View?) {
                // The cast expects every clicked item to be an ItemReimBursement; its id opens the
                // detail screen.
                val itemReimBursement = item as ItemReimBursement
                start(ReimbursementDetailFragment(itemReimBursement.id))
            }
        })
    }

    private fun initRefreshLayout() {
        val kFlashRefreshViewHolder =
            BGAMoocStyleRefreshViewHolder(context, true)
        kFlashRefreshViewHolder.setOriginalImage(R.drawable.flash)
        kFlashRefreshViewHolder.setUltimateColor(com.velmebex.express.update.R.color.color_ffd1)
        val resources = resources
        val string = resources.getString(R.string.load_moredata)
        kFlashRefreshViewHolder.setLoadingMoreText(string)
        val findViewById = requireView().findViewById<LinearLayout>(ViewIds.fl_nodata)
        // The empty view stays hidden until the first response decides whether rows exist.
        findViewById.visibility = View.GONE
        val findViewById2 = requireView().findViewById<BGARefreshLayout>(
            ViewIds.rl_refresh
        )
        // Attaching the delegate here is what lets the beginRefreshing calls reach getNetData.
        findViewById2.setDelegate(mRefreshDelegate)
        findViewById2.setRefreshViewHolder(kFlashRefreshViewHolder)
    }

    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                SUBMITREIMBURSEMENT -> {
                    // The empty view is hidden, and beginRefreshing runs the delegate, which
                    // reloads from page 1 so the new entry can appear.
                    val findViewById = requireView().findViewById<LinearLayout>(ViewIds.fl_nodata)
                    findViewById.visibility = View.GONE
                    requireView().findViewById<BGARefreshLayout>(ViewIds.rl_refresh).beginRefreshing()
                }
            }
        }
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        // The order matters: initData assigns the lateinit mAdapter used by initListener, and
        // initRefreshLayout attaches the delegate before beginRefreshing fires it.
        initData()
        initRefreshLayout()
        initListener()
        requireView().findViewById<BGARefreshLayout>(ViewIds.rl_refresh).beginRefreshing()
    }
}
