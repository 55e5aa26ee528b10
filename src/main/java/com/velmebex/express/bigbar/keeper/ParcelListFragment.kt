/*
 * Shows a read-only list of parcels handed in through the fragment arguments, and opens a detail
 * page when a row is tapped. onViewPrepared installs an UnpackAdapter, calls initListener to wire
 * the back button, layout manager and row listener, then loads the list into both the adapter and
 * parcelData. Rows are resolved by index against parcelData, so both must be filled from the same
 * list in the same order.
 */
package com.velmebex.express.bigbar.keeper

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.bigbar.ParcelDetailFragment
import com.velmebex.express.bigbar.adapter.UnpackAdapter
import com.velmebex.express.courier.R
import com.velmebex.express.parcel.data.ParcelDisplayInfo
import com.velmebex.ids.R.id as ViewIds
import com.velmebex.widget.titlebar.TitleBar

class ParcelListFragment : LoggingFragment() {

    /**
     * Holds the same items, in the same order, as the adapter; toDetailPage looks up rows here by
     * the adapter's index.
     */
    val parcelData = arrayListOf<ParcelDisplayInfo>()

    override fun getLayoutRes(): Int {
        return R.layout.fragment_pack_parcel_list
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        with(requireView()) {
            findViewById<RecyclerView>(ViewIds.parcelList).apply {
                // Must be set before initListener runs, because initListener finds this adapter by
                // cast to attach the row listener.
                adapter = UnpackAdapter().apply { mIsShowNotFind = false }
            }
            initListener()
            // If the argument is missing or is not an ArrayList, list is null and both the adapter
            // and parcelData stay empty.
            val list = arguments?.getSerializable(PARCEL_LIST_KEY) as? ArrayList<ParcelDisplayInfo>
            if (list != null) {
                findViewById<RecyclerView>(ViewIds.parcelList).apply {
                    (adapter as? UnpackAdapter)?.updateData(list)
                }
                parcelData.addAll(list)
            }
        }
    }

    private fun initListener() {
        with(requireView()) {
            findViewById<TitleBar>(ViewIds.titleBar).run {
                back.setOnClickListener {
                    _mActivity.onBackPressed()
                }
            }
            with(findViewById<RecyclerView>(ViewIds.parcelList)) {
                layoutManager = LinearLayoutManager(this@ParcelListFragment.context)
                (adapter as? UnpackAdapter)?.apply {
                    setListener(object : UnpackAdapter.UnpackListener {
                        override fun toDetailPage(index: Int) {
                            //跳转运单详情
                            val fragment = ParcelDetailFragment()
                            val bundle = Bundle().apply {
                                // Only the tapped parcel's current_pno is passed, under the key
                                // "pno".
                                putSerializable("pno", parcelData[index].current_pno)
                            }
                            fragment.arguments = bundle
                            start(fragment)
                        }

                        override fun removeData(position: ParcelDisplayInfo) {
                        }
                    })
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * SearchPackFragment puts the parcel list under this same key when it opens this screen.
         */
        const val PARCEL_LIST_KEY = "parcelList"
    }
}
