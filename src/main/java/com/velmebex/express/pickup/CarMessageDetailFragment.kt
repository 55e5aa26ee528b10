/*
 * Shows a read-only detail screen for one vehicle event passed in the arguments bundle under
 * ADDRESS_DATA_KEY. It copies six of its fields into the middle text of labelled rows, and the
 * title bar's back button returns to the previous screen.
 */
package com.velmebex.express.pickup

import android.os.Bundle
import android.view.View
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.courier.R
import com.velmebex.express.driveout.CarEventBean
import kotlinx.android.synthetic.main.fragment_carmessage_detail.*

class CarMessageDetailFragment : LoggingFragment() {
    companion object {
        const val ADDRESS_DATA_KEY = "addressData"
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        (arguments?.getSerializable(ADDRESS_DATA_KEY) as? CarEventBean)?.let {
            car_event_proof.tvMiddle.text = it.fleet_van_proof_id
            car_event_number.tvMiddle.text = it.plate_number
            car_event_driver.tvMiddle.text = it.driver
            car_event_phone.tvMiddle.text = it.driver_phone
            company_name.tvMiddle.text = it.fleet_name
            station_start.tvMiddle.text = it.store_name
        }
        mTitleBar.back.setOnClickListener {
            pop()
        }

    }

    override fun getLayoutRes(): Int = R.layout.fragment_carmessage_detail
    override fun onDestroyView() {
        super.onDestroyView()

    }

}
