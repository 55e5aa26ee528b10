/*
 * Looks up a pack by a scanned or typed code and shows its number, seal store, destination, parcel
 * count and route. scanResult from BaseScanFragment calls getPackageInfo, which hides the result
 * group, shows a blocking dialog and queries ParcelService in a coroutine; only a response with
 * code 1 and non-null data reaches showPackageInfo. The parcel-count view's tag carries the pack's
 * parcel details from showPackageInfo to the click listener, which opens ParcelListFragment with
 * them. onViewPrepared must install the RouteAdapter before any result arrives, since
 * showPackageInfo finds it by cast.
 */
package com.velmebex.express.bigbar.keeper

import android.os.Bundle
import android.view.View
import androidx.constraintlayout.widget.Group
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.core.activity.ShellActivity
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.bigbar.adapter.RouteAdapter
import com.velmebex.express.courier.R
import com.velmebex.express.driveout.BaseScanFragment
import com.velmebex.express.input.data.InputData
import com.velmebex.express.parcel.ParcelService
import com.velmebex.express.parcel.data.PackageInfoReturn
import com.velmebex.ids.R.id as ViewIds
import com.velmebex.widget.dialog.LoadingDialog
import com.velmebex.widget.tabview.TabView
import org.jetbrains.anko.startActivity
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

open class SearchPackFragment : BaseScanFragment() {

    /**
     * 获取运单信息
     */
    protected fun getPackageInfo(pkgCode: String, isFromScanner: Boolean = true) {
        with(requireView()) {
            // 每次查询之前需要将数据展示的view重置，所以将其设置为隐藏
            val groupPackInfo = findViewById<Group>(ViewIds.groupReturn)
            // Hidden first so an earlier result does not stay visible; only showPackageInfo makes
            // it visible again.
            groupPackInfo.isVisible = false
            val dialog = LoadingDialog(_mActivity)
            // The user cannot dismiss the dialog while the request runs; it is closed once
            // awaitFlashResponse returns.
            dialog.setCancelable(false)
            dialog.show()
            // The block runs only while the lifecycle is at least CREATED and suspends otherwise.
            lifecycleScope.launchWhenCreated {
                // A new Retrofit service is built for every query, with fetchCallUrl() as base
                // URL.
                val service = Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build()
                    .create(ParcelService::class.java)
                val responseData = service.getPackageInfo(pkgCode, isFromScanner).awaitFlashResponse()
                dialog.dismiss()
                // A null response, a code other than 1 or null data leaves the group hidden, so
                // only the dialog closes.
                responseData?.run {
                    if (code == 1) {
                        val packageInfoReturn = data
                        packageInfoReturn?.run {
                            showPackageInfo(this)
                        }
                    }
                }
            }
        }
    }

    private fun showPackageInfo(pir: PackageInfoReturn) {
        with(requireView()) {
            val groupReturn = findViewById<Group>(ViewIds.groupReturn)
            // 展示
            groupReturn.isVisible = true
            val packNo = findViewById<TabView>(ViewIds.packNo)
            packNo.tvMiddle.text = pir.pack_no
            val packAddress = findViewById<TabView>(ViewIds.packAddress)
            packAddress.tvMiddle.text = pir.seal_store_name
            val openTv = findViewById<TabView>(ViewIds.openAddress)
            // Category 1 shows the destination store code; any other category shows the unseal
            // store name.
            if (pir.pack_category == 1) {  // 展示目的网点
                openTv.tvMiddle.text = pir.direction_store_code
            } else {
                openTv.tvMiddle.text = pir.unseal_store_name
            }
            val parcelNumbers = findViewById<TabView>(ViewIds.parcelNumbers)
            // The count is the number of detail entries; three entries show "3".
            parcelNumbers.tvMiddle.text = pir.pack_seal_details.size.toString()
            // The click listener in initListener reads this tag back; it stays null until the
            // first successful lookup.
            parcelNumbers.tag = pir.pack_seal_details
            val recyclerView = findViewById<RecyclerView>(ViewIds.routeRecyclerView)
            val routeAdapter = recyclerView.adapter as? RouteAdapter
            // If the adapter is not a RouteAdapter, the route list is not updated.
            routeAdapter?.updateData(pir.pack_routes)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun scanResult(result: String, isFromScanner: Boolean, inputData: InputData?) {
        // The lock is held only while the coroutine is launched, not while the request runs.
        synchronized(this) {
            getPackageInfo(result, isFromScanner)
        }
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_search_pack
    }

    /**
     * Supplies the pack-number prompt as hint and title, with isNoTh set to false.
     */
    override fun getInputParams(): Bundle {
        return Bundle().apply {
            putBoolean("isNoTh", false)
            putString("inputHint", _mActivity.getString(R.string.hintInputPackNo))
            putString("title", _mActivity.getString(R.string.inputPackNumber))
        }
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(view, savedInstanceState)
        with(requireView()) {
            val recyclerView = findViewById<RecyclerView>(ViewIds.routeRecyclerView)
            // showPackageInfo finds this adapter by cast, so it must be in place before a lookup
            // finishes.
            recyclerView.adapter = RouteAdapter()
            recyclerView.layoutManager = LinearLayoutManager(this@SearchPackFragment.context, LinearLayoutManager.VERTICAL, false)
        }
        initListener()
    }

    private fun initListener() {
        with(requireView()) {
            val parcelNumbers = findViewById<TabView>(ViewIds.parcelNumbers)
            parcelNumbers.setOnClickListener {
                val tag = findViewById<TabView>(ViewIds.parcelNumbers).tag
                // Before any successful lookup the tag is null, so a tap does nothing.
                if (tag != null && tag is ArrayList<*>) {
                    val bundle = Bundle()
                    bundle.putSerializable(ParcelListFragment.PARCEL_LIST_KEY, tag)
                    // ShellActivity gets the fragment's class name and the bundle, and
                    // ParcelListFragment reads the list from its arguments under PARCEL_LIST_KEY.
                    requireActivity().startActivity<ShellActivity>(
                        "fragment_class_name" to ParcelListFragment::class.java.canonicalName,
                        "params" to bundle
                    )
                }
            }
        }
    }
}
