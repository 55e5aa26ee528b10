/*
 * Shows a paged list of parcels for one business value and item code, both taken from the fragment
 * arguments. A pull-to-refresh or load-more gesture on rl_refresh calls getData through
 * mRefreshDelegate. getData requests one page of 10 from FundsService and then ends both loading
 * indicators. It replaces mParcelList on a refresh or appends to it on a load-more, then advances
 * pageNum. Tapping a row opens ParcelDetailFragment for that parcel's pno.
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
import com.velmebex.express.funds.adapter.CodListAdapter
import com.velmebex.express.parcel.data.DetailParcelData
import kotlinx.android.synthetic.main.cod_fragment.*
import retrofit2.Retrofit

class CODParcelFragment : LoggingFragment() {
    lateinit var mAdapter : CodListAdapter
    var businessData: String? = null
    private val mParcelList = arrayListOf<DetailParcelData>()
    var itemCode: Int = -1
    private  var pageNum = 1
    /**
     * Set true only when the last page came back with exactly 10 items, so a page of 7 ends
     * paging; while false, load-more shows the hint.
     */
    private var haveMore = false
    private val mRefreshDelegate = object : BGARefreshLayout.BGARefreshLayoutDelegate {
        override fun onBGARefreshLayoutBeginLoadingMore(refreshLayout: BGARefreshLayout?): Boolean {
            // Returns true only when a fetch has been launched; otherwise the load-more indicator
            // is ended at once.
            return if (haveMore) {
                getData()
                true
            } else {
                Toast.makeText(requireActivity(), R.string.hint_no_more, Toast.LENGTH_SHORT).show()
                rl_refresh.endLoadingMore()
                false
            }
        }

        override fun onBGARefreshLayoutBeginRefreshing(refreshLayout: BGARefreshLayout?) {
            // Resetting to page 1 makes the next response replace the list, because loadingMore is
            // false during a refresh.
            pageNum = 1
            getData()

        }

    }


    override fun getLayoutRes(): Int {
        return R.layout.cod_fragment
    }
    private fun getData() {
        // itemCode keeps -1 or 0 unless a valid code arrived, so nothing is requested and both
        // indicators are stopped.
        if(businessData!=null&&itemCode>=1){
            lifecycleScope.launchWhenCreated {
                  val  data=  Retrofit.Builder()
                      .client(OKHttpWrapper.getClientInstance())
                      .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                      .baseUrl(fetchCallUrl())
                      .build()
                      .create(FundsService::class.java)
                      .getFundDetailList(itemCode,businessData.toString(),pageNum,10)
                      .awaitFlashResponse()

                // The view may be gone when the response arrives; in that case the result is
                // dropped.
                val refreshLayout = rl_refresh ?: return@launchWhenCreated
                // Read before the indicators are ended, so this response knows whether it belongs
                // to a load-more.
                val loadingMore = refreshLayout.isLoadingMore
                refreshLayout.endLoadingMore()
                refreshLayout.endRefreshing()
                 // Only a response with code 1 changes the list; any other result only stops the
                 // indicators.
                 data?.takeIf {it.code==1}?.let { data1 ->
                        data1.data?.let {
                            rl_refresh?:return@launchWhenCreated

                                it.items?.let {detailListVo ->
                                    haveMore=detailListVo.size==10
                           if(loadingMore)
                                mParcelList.addAll(detailListVo)
                            else{
                               mParcelList.clear()
                               mParcelList.addAll(detailListVo)
                           }
                                    // Advanced only after a successful page: a refresh asks for
                                    // page 1, sets pageNum to 2, and the next load-more asks for
                                    // page 2.
                                    pageNum++
                                mAdapter.changeDatas(mParcelList)
                        }

            }
                 }
            }
        }else{
            rl_refresh.endLoadingMore()
            rl_refresh.endRefreshing()
        }
    }

    private fun initRefreshLayout() {
        val refreshViewHolder= BGAMoocStyleRefreshViewHolder(context,true).apply {
            setOriginalImage(com.velmebex.express.courier.R.drawable.flash)
            setUltimateColor(com.velmebex.express.update.R.color.color_ffd1)
            setLoadingMoreText(resources.getString(R.string.load_moredata))

        }
        rl_refresh.setDelegate(mRefreshDelegate)
        rl_refresh.setRefreshViewHolder(refreshViewHolder)
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        mAdapter=CodListAdapter(_mActivity.applicationContext)
        initRefreshLayout()
        // item_code is read only when business_data exists; a missing code reads as 0 and fails
        // the guard in getData.
        arguments?.getString("business_data")?.let {
            businessData=it
            itemCode=arguments!!.getInt("item_code")
            // Starts the first load through the refresh delegate rather than by calling getData
            // directly.
            rl_refresh.beginRefreshing()
        }
                lv_cod.adapter=mAdapter
        lv_cod.setOnItemClickListener { parent, view, position, id ->
          start(ParcelDetailFragment().apply {
              // position indexes mParcelList, the same list that was handed to the adapter.
              arguments= Bundle().apply { putString("pno",mParcelList[position].pno)
              putBoolean("price_realness",true)

              }
          })


        }
                   tilte.back.setOnClickListener {
            _mActivity.onBackPressed()
        }
}


    override fun onDestroyView() {
        super.onDestroyView()
    }
}
