/*
 * Shows the vehicle menu screen: tapping the inbound or outbound entry pushes the matching scan
 * fragment, and tapping the title bar finishes the hosting activity instead of popping back one
 * fragment.
 */
package com.velmebex.express.car_operate

import android.os.Bundle
import android.view.View

import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.courier.R

import kotlinx.android.synthetic.main.car_index_fragment.*

class CarIndexFragment :LoggingFragment() {

	override fun getLayoutRes(): Int {
		return R.layout.car_index_fragment
	}

	override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
		carInbound.setOnClickListener {
			start(InboundScanFragment())
		}
		carOutbound.setOnClickListener {
			start(OutboundScanFragment())
		}
		titleBar.setOnClickListener {
			_mActivity.finish()
		}
	}

	override fun onDestroyView() {
		super.onDestroyView()
	}
}
