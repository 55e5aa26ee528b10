/*
 * Shows the apps the server offers for download, minus those already installed on the device.
 * onViewPrepared sets up the pull-to-refresh layout and adapter, then starts a refresh; the
 * refresh delegate calls initData, which fetches the list through Retrofit, keeps only packages
 * not installed, and updates the adapter and the empty-state view. onResume calls
 * filterInstalledApps, which prunes the same pendingApps list again. Both paths use the lateinit
 * adapter, so they need onViewPrepared to have run first.
 */
package com.velmebex.express.main.me

import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import cn.bingoogolapple.refreshlayout.BGAMoocStyleRefreshViewHolder
import cn.bingoogolapple.refreshlayout.BGARefreshLayout
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.RequestData
import com.velmebex.core.net.call.FlashErrorResponse
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.login.Login
import com.velmebex.express.login.LoginService
import com.velmebex.express.login.data.AppInformationData
import com.velmebex.express.main.adapter.AppInfoAdapter
import com.velmebex.express.courier.R
import kotlinx.android.synthetic.main.fragment_dowanloadlist.*
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class DownloadListFragment : LoggingFragment() {

    lateinit var adapter: AppInfoAdapter
    /**
     * Backing list shared by both loading paths and handed to the adapter; every change is pushed
     * with adapter.upDate.
     */
    private val pendingApps=ArrayList<AppInformationData>()
    /**
     * When true, initData clears the list before adding fetched entries instead of appending.
     */
    private var refreshing=true

    private fun filterInstalledApps(){
        val packManager: PackageManager =_mActivity.packageManager


        // Flag 0 requests basic info only; the package name is all that is compared. Example:
        // pending [a, b] with b installed gives removeSet [b], leaving [a].
        val allInstalledApps=packManager.getInstalledPackages(0)
        val removeSet=arrayListOf<AppInformationData>()
        for(appdata in pendingApps){
            var hasInstalled=false
            allInstalledApps.forEach {
              //调用系统api判断app是否已安装，已安装的添加到 removeSet当中
                if(it.packageName==appdata.app_package){
                    hasInstalled=true
                }
             }

            if(hasInstalled){
                removeSet.add(appdata)
            }
        }
        if(removeSet.size>0){
           // 移除已经安装过的appInfo
            pendingApps.removeAll(removeSet)
        }

        adapter.upDate(pendingApps)
        // The empty-state view shows only when nothing is left to download.
        fl_nodata.visibility = if (pendingApps.isEmpty()) View.VISIBLE else View.GONE
    }

    private val refreshListener =object :BGARefreshLayout.BGARefreshLayoutDelegate{
        // There is no paging: load-more ends at once.
        override fun onBGARefreshLayoutBeginLoadingMore(refreshLayout: BGARefreshLayout?): Boolean {
            rl_refresh.endLoadingMore()
            return true
        }

        // Pull-down marks a full reload, so stale entries are dropped.
        override fun onBGARefreshLayoutBeginRefreshing(refreshLayout: BGARefreshLayout?) {
            refreshing=true
            initData()
        }
    }

    private fun initData() {
        val packageManager: PackageManager =_mActivity.packageManager
        //获取所有已安装程序的包信息
        val installedApps=packageManager.getInstalledPackages(0)
        lifecycleScope.launchWhenCreated {
            //协程
            try {
                val gradientRequest = Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build().create(LoginService::class.java).getAppDownloadList(RequestData())
                val appInfoList=gradientRequest.awaitFlashResponse(true, true)
                // The synthetic view is null once the view is gone, so the result is dropped.
                if (rl_refresh==null)
                    return@launchWhenCreated
                //返回的执行结果不为空且code为1
                if (appInfoList!=null && appInfoList.code==1){

                    if (refreshing)
                        pendingApps.clear()
                    appInfoList.data?.forEach {
                        var canDownlaod=true
                        // Example: if the server returns [x, y] and y is installed, only x is
                        // added.
                        installedApps.forEach {pack->
                            if(pack.packageName==it.app_package){
                                canDownlaod=false
                            }
                        }
                        if (canDownlaod)
                            pendingApps.add(it)
                }

                    adapter.upDate(pendingApps)

                }

            }catch (e: FlashErrorResponse){
                // Error code 100112 leads to reLogin; any other error shows the server's message.
                if (e.errorResponse.code==100112){
                    Login.instance.reLogin()
                }else{
                    Toast.makeText(requireActivity(), e.errorResponse.message,Toast.LENGTH_LONG).show()
                }
            }
            // Reached after success or a handled FlashErrorResponse; other exceptions skip this
            // and leave the spinner running.
            if (rl_refresh==null)
                return@launchWhenCreated
            rl_refresh.endLoadingMore()
            rl_refresh.endRefreshing()
            fl_nodata.visibility = if (pendingApps.isEmpty()) View.VISIBLE else View.GONE
        }

    }

    private fun initRefreshLayout() {
        val refreshViewHolder =  BGAMoocStyleRefreshViewHolder(context, true)
        refreshViewHolder.setOriginalImage(R.drawable.flash)
        refreshViewHolder.setUltimateColor(com.velmebex.express.update.R.color.color_ffd1)
        refreshViewHolder.setLoadingMoreText(resources.getString(R.string.load_moredata))
        // Hidden until the first load decides whether the list is empty.
        fl_nodata.visibility = View.GONE
        rl_refresh.setDelegate(refreshListener)
        rl_refresh.setRefreshViewHolder(refreshViewHolder)

    }

    override fun onResume() {
        super.onResume()
        //确认哪些地方需要刷新Adapter
        filterInstalledApps()
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {

        initRefreshLayout()
        adapter= AppInfoAdapter(pendingApps,_mActivity)
        appList.adapter=adapter
        // Fires the delegate's refresh callback, which runs the first initData.
        rl_refresh.beginRefreshing()
        downloadTitle.back.setOnClickListener {_mActivity.finish() }
    }

    override fun getLayoutRes(): Int = R.layout.fragment_dowanloadlist

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
