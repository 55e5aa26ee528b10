/*
 * Shows a paged list of messages with pull-to-refresh and load-more, plus a search box that swaps
 * the list for search results. The refresh delegate calls loadPage, which fetches a page from the
 * message service, stops the layout's animations and hands the items to the adapter, passing page
 * == 1 as its second flag. Typed text goes through queryNews, which waits 500 ms using a
 * QueryRunnable posted on the SearchView, then queryNewsInBg searches and updateUIView detaches
 * the refresh delegate so paging stops while results are shown. Clearing the text or tapping
 * cancel reattaches the delegate and reloads page 1.
 */
package com.velmebex.message.ui

import android.graphics.Rect
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.refreshlayout.BGAMoocStyleRefreshViewHolder
import cn.bingoogolapple.refreshlayout.BGARefreshLayout

import com.velmebex.analytics.EventReporter
import com.velmebex.core.fragment.BaseTabFragment
import com.velmebex.message.R
import com.velmebex.message.adapter.MessageListAdapter
import com.velmebex.message.data.MessageListBaseData
import com.velmebex.message.data.MessageListData
import com.velmebex.message.helper.MessageServiceImplHelper
import com.velmebex.message.ui.web.MessageWebViewFragment

class MessageListFragment : BaseTabFragment() {

    /**
     * Counts the pages loaded so far, and load-more asks for mPageNumber + 1; e.g. after a refresh
     * whose page 1 has items it is 1, so the next load-more requests page 2.
     */
    var mPageNumber = 0

    /**
     * Keeps the last posted search so a newer keystroke, or clearing the box, can remove it before
     * it runs.
     */
    private var pendingQuery: QueryRunnable? = null

    /**
     * Set from the first value of each page result.
     */
    var isHaveMore = true

    override fun getLayoutRes(): Int = R.layout.fragment_message_list

    private val refreshListener = object : BGARefreshLayout.BGARefreshLayoutDelegate {
        override fun onBGARefreshLayoutBeginRefreshing(refreshLayout: BGARefreshLayout?) {
            // Reset before page 1 so that a non-empty first page brings the counter to exactly 1.
            mPageNumber = 0
            loadPage(1)
        }

        override fun onBGARefreshLayoutBeginLoadingMore(refreshLayout: BGARefreshLayout?): Boolean {
            loadPage(mPageNumber + 1)
            return true
        }
    }

    private fun loadPage(page: Int) {
        // The coroutine waits until the fragment's lifecycle is at least CREATED before
        // requesting.
        lifecycleScope.launchWhenCreated {
            val result = MessageServiceImplHelper.messageService.loadMessageList(this@MessageListFragment, page)
            // The view may already be gone when the request returns
            view?.findViewById<BGARefreshLayout>(R.id.rl_refresh)?.apply {
                // Both animations are stopped whichever one started the request.
                endRefreshing()
                endLoadingMore()
                // A null result only stops the animations, leaving the list and the page counter
                // unchanged.
                result?.let {
                    (requireView().findViewById<RecyclerView>(R.id.rv_news).adapter as? MessageListAdapter)?.setData(it.second, page == 1)
                    isHaveMore = it.first
                    // The counter advances only when the page has items, so after an empty page
                    // the next load-more asks for the same page number again.
                    if (it.second?.isNotEmpty()!!) {
                        mPageNumber++
                    }
                }
            }
        }
    }

    /**
     * Installs the delegate that beginRefreshing relies on, so it must run before
     * setupRecyclerView triggers the first refresh.
     */
    private fun initRefreshLayout() {
        // 为BGARefreshLayout 设置代理
        // 实例化下拉刷新头部
        val refreshViewHolder = BGAMoocStyleRefreshViewHolder(context, true)
        refreshViewHolder.setOriginalImage(R.drawable.flash)
        refreshViewHolder.setUltimateColor(R.color.color_ffea)
        refreshViewHolder.setLoadingMoreText(resources.getString(R.string.load_moredata))

        // 设置下拉刷新控件
        requireView().findViewById<BGARefreshLayout>(R.id.rl_refresh).apply {
            setDelegate(refreshListener)
            setRefreshViewHolder(refreshViewHolder)
        }
    }

    private fun updateUIView(newsList: MutableList<MessageListData>, queryCondition: String) {
        requireView().findViewById<BGARefreshLayout>(R.id.rl_refresh).apply {

            // Without a delegate, pull or load-more cannot start loadPage and overwrite the search
            // results; the true flag below makes the results replace the list.
            setDelegate(null)

            (requireView().findViewById<RecyclerView>(R.id.rv_news).adapter as? MessageListAdapter)?.setData(newsList as List<MessageListBaseData>, true)

        }
    }

    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        // Runs when the fragment started with REQUEST_CODE returns, reloading the list from page
        // 1.
        view?.findViewById<BGARefreshLayout>(R.id.rl_refresh)?.beginRefreshing()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        view?.findViewById<SearchView>(R.id.searchView)?.let {
            // Refreshes on becoming visible only when the search box is empty, so shown search
            // results are kept.
            if (it.query.isEmpty() && !hidden) {
                view?.findViewById<BGARefreshLayout>(R.id.rl_refresh)?.beginRefreshing()
            }
        }
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        initRefreshLayout()
        setupRecyclerView()
        requireView().findViewById<SearchView>(R.id.searchView).apply {
            // Expanded but without focus, the box is visible while the keyboard is not raised on
            // entry.
            isIconified = false
            onActionViewExpanded()
            clearFocus()
            setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String?): Boolean {
                    // Blank or whitespace-only text counts as empty and reloads page 1 instead of
                    // searching.
                    if (!TextUtils.isEmpty(query?.trim())) {
                        query?.trim()?.let { queryNews(it) }
                    } else {
                        mPageNumber = 0
                        loadPage(1)
                    }
                    return true
                }

                override fun onQueryTextChange(newText: String?): Boolean {
                    if (!TextUtils.isEmpty(newText?.trim())) {
                        newText?.trim()?.let { queryNews(it) }
                    } else {
                        // Dropping the pending search stops stale results from replacing the list
                        // reloaded below.
                        pendingQuery?.let { removeCallbacks(it) }
                        requireView().findViewById<BGARefreshLayout>(R.id.rl_refresh).apply { setDelegate(refreshListener) }
                        mPageNumber = 0
                        loadPage(1)
                    }
                    return true
                }

            })
        }
        requireView().findViewById<TextView>(R.id.cancelView).setOnClickListener {
            requireView().findViewById<SearchView>(R.id.searchView).setQuery("", false);
            requireView().findViewById<BGARefreshLayout>(R.id.rl_refresh).apply { setDelegate(refreshListener) }
            mPageNumber = 0
            loadPage(1)
        }

    }

    fun queryNews(queryCondition: String) {
        EventReporter.report(_mActivity.applicationContext, "search_click", null)
        // Each call cancels the earlier pending search and posts a new one 500 ms later; typing
        // "abc" quickly therefore runs one search, for "abc". The event is reported on every call,
        // including each keystroke.
        pendingQuery?.let { requireView().findViewById<SearchView>(R.id.searchView).removeCallbacks(it) }
        pendingQuery = QueryRunnable(queryCondition)
        requireView().findViewById<SearchView>(R.id.searchView).postDelayed(pendingQuery, 500)
    }

    fun queryNewsInBg(queryCondition: String) {
        lifecycleScope.launchWhenCreated {
            // A null search result leaves the current list untouched.
            MessageServiceImplHelper.messageService.loadMessageDb(queryCondition)?.let {
                updateUIView(it.toMutableList(), queryCondition)
            }
        }
    }

    private fun setupRecyclerView() {
        requireView().findViewById<RecyclerView>(R.id.rv_news).apply {
            layoutManager = LinearLayoutManager(_mActivity, LinearLayoutManager.VERTICAL, false)
        }
        requireView().findViewById<RecyclerView>(R.id.rv_news).apply {
            adapter = MessageListAdapter(_mActivity.applicationContext) { message ->
                (parentFragment as? BaseTabFragment ?: this@MessageListFragment).let {
                    val infoHtmlFragment = MessageWebViewFragment()
                    infoHtmlFragment.titleText = getString(R.string.messageTitle)
                    infoHtmlFragment.messageId = message
                    infoHtmlFragment.zoomable = true
                    infoHtmlFragment.withTitleBack = true
                    it.startForResult(infoHtmlFragment, REQUEST_CODE)
                }
            }
            addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                    super.getItemOffsets(outRect, view, parent, state)
                    // Space above every item except the first one
                    if (parent.getChildAdapterPosition(view) > 0) {
                        outRect.top = this@MessageListFragment.resources.getDimension(R.dimen.view_margin_padding_10).toInt()
                    }
                }
            })
        }

        // The first page is loaded through the delegate set in initRefreshLayout.
        requireView().findViewById<BGARefreshLayout>(R.id.rl_refresh)?.beginRefreshing()
    }

    /**
     * Inner, so run reaches this fragment's queryNewsInBg.
     */
    inner class QueryRunnable(private val queryText: String) : Runnable {
        override fun run() {
            queryNewsInBg(queryText)
        }
    }

    companion object {
        /**
         * Identifies the detail screen's result in onFragmentResult.
         */
        const val REQUEST_CODE = 10000
    }
}
