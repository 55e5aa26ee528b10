/*
 * Shows a paged list of material sale records fetched from the server, with pull-to-refresh and
 * load-more handled by BGARefreshLayout. onViewPrepared reads the business string and item code
 * from the arguments, sets up the refresh layout and starts a refresh. The layout's delegate calls
 * getData, which requests a page of 10, stops both indicators, and then either replaces or appends
 * to mSellList before handing it to the adapter. pageNum and haveMore are shared between the
 * delegate and getData: refresh resets pageNum to 1, each successful page increments it, and
 * load-more only proceeds while the last page was full. Tapping a row opens
 * SellOrderDetailFragment with that record's detail list.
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
import com.velmebex.express.courier.R
import com.velmebex.express.funds.data.MaterialSellDetail
import com.velmebex.express.reimbursement.adpater.MaterialRecordAdapter
import kotlinx.android.synthetic.main.fragment_sell_list.*
import retrofit2.Retrofit

class MaterialSellListFragment : LoggingFragment() {
    private val mSellList =  ArrayList<MaterialSellDetail>()
    private var pageNum = 1
    private var haveMore = false
    private val mAdapter = MaterialRecordAdapter()
    private var businessData : String ? =null
    private var itemCode = -1
    override fun getLayoutRes(): Int = R.layout.fragment_sell_list
    private fun getData() {
        // A request is made only when both arguments are usable; otherwise the indicators are
        // simply ended so neither stays active.
        if (businessData !=null&& itemCode >=1){
            lifecycleScope.launchWhenCreated {
                val service = Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build()
                    .create(FundsService::class.java)
                    .getMaterialList(itemCode,businessData.toString(), pageNum, 10).awaitFlashResponse()

                // The suspend call can outlast the view, in which case rl_refresh is null and the
                // coroutine exits without touching the list or the adapter.
                if (rl_refresh == null) return@launchWhenCreated
                // This is read before endLoadingMore runs, and it decides below whether the page
                // is appended or replaces the list.
                val loadingMore = rl_refresh.isLoadingMore
                rl_refresh.endLoadingMore()
                rl_refresh.endRefreshing()
                // Any other code, or a null response, leaves the list, pageNum and haveMore
                // unchanged.
                if (service?.code == 1) {
                    service.data?.let { record ->
                        record.items?.let {
                            // a full page of 10 means more records may follow
                            haveMore = (it.size==10)
                            if (loadingMore) {
                                mSellList.addAll(it)
                            } else {
                                mSellList.clear()
                                mSellList.addAll(it)
                            }
                            /**
                             * After a refresh sets pageNum to 1 and the page arrives, pageNum
                             * becomes 2, so the next load-more asks for page 2.
                             */
                            pageNum++
                            mAdapter.changeData(mSellList)
                        }
                    }
                }

            }
        }else{
            rl_refresh?.endLoadingMore()
            rl_refresh?.endRefreshing()
        }

    }

    private fun initRefreshLayout() {

        val bgaRefreshViewHolder = BGAMoocStyleRefreshViewHolder(context, true)

        bgaRefreshViewHolder.setOriginalImage(R.drawable.flash)
        bgaRefreshViewHolder.setUltimateColor(com.velmebex.express.update.R.color.color_ffd1)
        bgaRefreshViewHolder.setLoadingMoreText(resources.getString(R.string.load_moredata))

        rl_refresh.setDelegate(object : BGARefreshLayout.BGARefreshLayoutDelegate {
            override fun onBGARefreshLayoutBeginRefreshing(refreshLayout: BGARefreshLayout?) {
                pageNum = 1
                getData()
            }

            // Returning false tells the layout that no load was started; the indicator is also
            // ended here explicitly.
            override fun onBGARefreshLayoutBeginLoadingMore(refreshLayout: BGARefreshLayout?): Boolean {
                if(haveMore) {
                    getData()
                    return true
                }else{
                    Toast.makeText(requireActivity(),R.string.hint_no_more,Toast.LENGTH_SHORT).show()
                    rl_refresh.endLoadingMore()
                    return false
                }
            }
        })
        rl_refresh.setRefreshViewHolder(bgaRefreshViewHolder)
        lvMaterialRecord.adapter = mAdapter
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        businessData = arguments?.getString("business_data")
        // This defaults to -1 when the key is missing, which fails the itemCode >= 1 check in
        // getData, so no request is sent.
        itemCode = arguments?.getInt("item_code",-1)?:-1

        initRefreshLayout()
        rl_refresh.beginRefreshing()
        // position indexes mSellList, the same list last passed to the adapter, so the row and the
        // record match.
        lvMaterialRecord.setOnItemClickListener { _, _, position, _ ->
            start(SellOrderDetailFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(SellOrderDetailFragment.DETAIL_LIST, mSellList[position].detail_dtos)
                }
            })
        }

        titleBar.back.setOnClickListener {
            _mActivity.onBackPressed()
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
