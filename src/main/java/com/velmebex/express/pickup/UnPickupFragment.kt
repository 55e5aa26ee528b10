/*
 * Shows the parcels of the current pickup that were not collected, reading them from the host
 * PickupActivity's mPickupDetail rather than loading them itself. onViewPrepared first builds the
 * list adapter and fills the views, then attaches listeners to that adapter. Tapping a row opens
 * TaskFillFragment for a result, passing the row position. Any result that returns here redraws
 * the title, list and empty state from mPickupDetail again, so changes show only if that shared
 * object was updated.
 */
package com.velmebex.express.pickup

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.courier.R
import com.velmebex.express.pickup.adapter.UnPickupAdapter
import com.velmebex.express.pickup.fill.TaskFillFragment
import com.velmebex.express.task.data.UnPickupParcel
import kotlinx.android.synthetic.main.fragment_unpicklist.*

class UnPickupFragment : LoggingFragment() {
    companion object {
        /**
         * Request code for TaskFillFragment; onFragmentResult does not check it, so any result
         * that returns triggers a refresh.
         */
        const val REQUEST_FILL_CODE = 1121
        const val FILL_POSITION_KEY = "fillPosition"
    }

    @SuppressLint("SetTextI18n")
    private fun updateUnPickupViews() {
        // Returns without touching the views when the host is not a PickupActivity or it has no
        // detail yet.
        val pickupDetail = (_mActivity as? PickupActivity)?.mPickupDetail ?: return
        if (pickupDetail.not_collected_parcel_number > 0) {
            rv_unpickup.adapter.also {
                (it as? UnPickupAdapter)?.updateData(pickupDetail.not_collected_parcels!!)
            }
        }
        title.tvTitle.text =
                getString(R.string.titleUnPickup) + "(" + pickupDetail.not_collected_parcel_number + ")"

        // The list header and the list share one condition and the no-data view needs the opposite
        // one, so when count and list disagree, for example count 0 with a non-empty list, all
        // three stay hidden.
        listTitle.apply {
            visibility = if (pickupDetail.not_collected_parcel_number > 0 &&
                    pickupDetail.not_collected_parcels!!.isNotEmpty()) View.VISIBLE else View.GONE
        }

        rv_unpickup.apply {
            visibility = if (pickupDetail.not_collected_parcel_number > 0 &&
                    pickupDetail.not_collected_parcels!!.isNotEmpty()) View.VISIBLE else View.GONE
        }
        ll_nodata.apply {
            visibility = if (pickupDetail.not_collected_parcel_number == 0 &&
                    pickupDetail.not_collected_parcels != null &&
                    pickupDetail.not_collected_parcels!!.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        // initData must run first: initListener finds the adapter through rv_unpickup.adapter, and
        // before initData sets it the safe cast yields null and no click listener is attached.
        initData()
        initListener()
    }

    private fun initListener() {
        title.back.setOnClickListener {
            _mActivity.onBackPressed()
        }

        rv_unpickup.adapter.also {
            (it as? UnPickupAdapter)?.setOnItemClickListener(object : UnPickupAdapter.ItemClickListener {
                override fun onItemClick(data: UnPickupParcel?, view: View?, position: Int) {
                    startForResult(TaskFillFragment().apply {
                        arguments = Bundle().apply {
                            putInt(FILL_POSITION_KEY, position)
                        }
                    }, REQUEST_FILL_CODE)
                }
            })
        }
    }

    private fun initData() {
        rv_unpickup.apply {
            adapter = UnPickupAdapter()
            layoutManager = LinearLayoutManager(this@UnPickupFragment.context, RecyclerView.VERTICAL, false)
        }.also {
            updateUnPickupViews()
        }
    }

    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        updateUnPickupViews()
    }

    override fun getLayoutRes() = R.layout.fragment_unpicklist

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
