/*
 * Shows a paged list of today's material-sale records in a pull-to-refresh list. The refresh
 * layout's delegate drives loading: a pull or programmatic refresh resets to page 1, and loading
 * more requests the next page only while the last page was full. Each response either replaces or
 * extends sellDetails, which the adapter, the item-click handler and the sell-screen result all
 * share. When the very first load comes back empty, the sell screen is opened at once. Returning
 * from it with a result puts the new record at the top of the list.
 */
package com.velmebex.express.bigbar.material

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import cn.bingoogolapple.refreshlayout.BGARefreshLayout
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.courier.R
import com.velmebex.express.funds.FundsService
import com.velmebex.express.funds.data.MaterialSellDetail
import com.velmebex.express.reimbursement.adpater.MaterialRecordAdapter
import com.velmebex.express.util.DateTimeUtils
import kotlinx.android.synthetic.main.fragment_material_record.*
import retrofit2.Retrofit

/**
 * 卖耗材记录
 */
class SellMaterialRecordFragment : LoggingFragment() {

    /**
     * Request code for the sell screen and the bundle key used both to pass a record to the detail
     * screen and to read one back from the sell screen's result.
     */
    companion object {
        const val REQUEST_CODE_SELL_MATERIAL = 5001
        const val ARG_SELL_DETAIL ="sellDetail"

    }

    /**
     * Page to request next: reset to 1 on refresh and advanced after every successful page.
     */
    private var pageIndex = 1
    /**
     * True only when the last page returned exactly 20 items, the page size.
     */
    private var hasMore = false
    private val sellDetails = arrayListOf<MaterialSellDetail>()
    private var firstLoad = true // 首次加载数据如果为空直接跳转申请页面

    override fun getLayoutRes(): Int {
        return R.layout.fragment_material_record
    }


    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        initRefreshLayout()
        initView()
        initListener()

        // Fires the delegate's refresh callback, which performs the first load.
        refreshRecord.beginRefreshing()
    }

    private fun initView() {
        materialRecordView.adapter = MaterialRecordAdapter()
    }

    private fun initRefreshLayout() {
        val refreshViewHolder = cn.bingoogolapple.refreshlayout.BGAMoocStyleRefreshViewHolder(context, true)
        refreshViewHolder.setOriginalImage(R.drawable.flash)
        refreshViewHolder.setUltimateColor(com.velmebex.express.update.R.color.color_ffd1)
        val loadingMore = resources.getString(R.string.load_moredata)
        refreshViewHolder.setLoadingMoreText(loadingMore)
        refreshRecord.setDelegate(object: BGARefreshLayout.BGARefreshLayoutDelegate {
            override fun onBGARefreshLayoutBeginLoadingMore(refreshLayout: BGARefreshLayout?): Boolean {
                // Returning false with no more pages tells the layout that no loading started,
                // after the indicator has been closed.
                return if (hasMore) {
                    loadRecordData()
                    true
                } else {
                    Toast.makeText(requireActivity(), R.string.hint_no_more, Toast.LENGTH_SHORT).show()
                    refreshRecord.endLoadingMore()
                    false
                }
            }

            override fun onBGARefreshLayoutBeginRefreshing(refreshLayout: BGARefreshLayout?) {
                pageIndex = 1
                loadRecordData()
            }

        })
        refreshRecord.setRefreshViewHolder(refreshViewHolder)
    }



    private fun loadRecordData() {
        lifecycleScope.launchWhenCreated {
            val service = Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build().create(FundsService::class.java)
            // Requests up to 20 records for today's date at the current page.
            val response = service.getMaterialList(4, getBusinessData(), pageIndex, 20)
                    .awaitFlashResponse()
            // Only responses with code 1 update the list. For any other response, only the
            // indicators below are closed.
            response?.takeIf { it.code == 1 }?.data?.let { sellList ->
                sellList.items?.let { list ->
                    hasMore = list.size == 20
                    // The synthetic view is null if the view is gone by the time the response
                    // arrives, which skips the update.
                    refreshRecord?.run {
                        // A load-more appends to the list. A refresh replaces it, so page 1 never
                        // stacks on older data.
                        if (this.isLoadingMore) {
                            sellDetails.addAll(list)
                        } else {
                            sellDetails.clear()
                            sellDetails.addAll(list)
                        }
                        // After page 1 loads, pageIndex becomes 2, so the next load-more fetches
                        // page 2.
                        pageIndex++

                        (materialRecordView.adapter as? MaterialRecordAdapter)?.changeData(sellDetails)

                        if (list.isEmpty() && firstLoad) {
                            startSellMaterial()
                        }
                    }
                }

                // Cleared after any successful response, so an empty list on a later refresh does
                // not reopen the sell screen.
                firstLoad = false
            }

            // Both indicators are closed whatever the outcome, so a failed request does not leave
            // a spinner running.
            refreshRecord?.endLoadingMore()
            refreshRecord?.endRefreshing()
        }
    }


    private fun initListener() {
        materialRecordTitle.back.setOnClickListener {
            _mActivity.finish()
        }

        toSellMaterial.setOnClickListener {
            startSellMaterial()
        }

        materialRecordView.setOnItemClickListener { _, _, i, _ ->
             val fragment = MaterialDetailFragment()
             val bundle = Bundle()
             bundle.putSerializable(ARG_SELL_DETAIL, sellDetails[i])
             fragment.arguments = bundle
             start(fragment)
        }
    }

    private fun startSellMaterial() {
        // Cleared here as well, so a manual open also stops the automatic jump.
        firstLoad = false

        startForResult(SellMaterialFragment(), REQUEST_CODE_SELL_MATERIAL)
    }

    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_CODE_SELL_MATERIAL && resultCode == Activity.RESULT_OK) {
            (data?.getSerializable(SellMaterialRecordFragment.ARG_SELL_DETAIL) as? MaterialSellDetail)?.let {
                // Puts the newly sold record at the head of the shared list. The adapter is next
                // given the list when the fragment is shown again.
                sellDetails.add(0, it)
            }
        }
    }

    private fun getBusinessData(): String {
        // Passes the current time in seconds, giving today's date for the query.
        return DateTimeUtils.getDataYMD(System.currentTimeMillis() / 1000)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            (materialRecordView.adapter as? MaterialRecordAdapter)?.changeData(sellDetails)

            // On becoming visible, shows the current list (including any inserted result), then
            // reloads from page 1.
            refreshRecord.beginRefreshing()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
