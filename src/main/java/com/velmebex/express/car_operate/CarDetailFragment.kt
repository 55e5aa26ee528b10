/*
 * Shows one car operation record for the "carId" argument. Preparing the view wires the back
 * button and, only when carId is present, calls loadCarDetail. That method shows a blocking
 * loading dialog, fetches the record through ParcelService and hands a successful result to
 * showCarInfo, which fills six TabView rows.
 */
package com.velmebex.express.car_operate

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.courier.R
import com.velmebex.express.parcel.ParcelService
import com.velmebex.express.parcel.data.CarOperationInfo
import com.velmebex.widget.dialog.LoadingDialog
import com.velmebex.widget.tabview.TabView
import com.velmebex.widget.titlebar.TitleBar
import retrofit2.Retrofit

class CarDetailFragment : LoggingFragment() {


    override fun getLayoutRes(): Int {
        return R.layout.fragment_car_detial
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Relies on onViewPrepared having checked that carId exists, since both arguments and the
     * string are force-unwrapped here.
     */
    private fun loadCarDetail() {
        val loadingDialog = LoadingDialog(_mActivity)
        loadingDialog.setCancelable(false)
        loadingDialog.show()
        lifecycleScope.launchWhenCreated {
            // A new Retrofit service is built on every load, using the shared OkHttp client and
            // the base URL from fetchCallUrl.
            val service = Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build().create(ParcelService::class.java)

            val response = service
                    .getCarOperationInfo(arguments!!.getString("carId")!!)
                    .awaitFlashResponse()
            // Dismissed before the result is checked, so the dialog closes whether or not data
            // arrives.
            loadingDialog.dismiss()
            // Only a non-null response with code 1 and non-null data reaches showCarInfo; anything
            // else leaves the rows unchanged.
            response?.takeIf { it.code == 1 }?.let { data ->
                data.data?.let { info ->
                    showCarInfo(info)
                }
            }
        }
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        requireView().findViewById<TitleBar>(R.id.titleBar).back.setOnClickListener {
            _mActivity.onBackPressed()
        }

        arguments?.takeIf { it.getString("carId") != null }?.let {
            loadCarDetail()
        }
    }

    private fun showCarInfo(info: CarOperationInfo) {
        view!!.findViewById<TabView>(R.id.carEvidence).tvMiddle.text = info.id
        view!!.findViewById<TabView>(R.id.carNumber).tvMiddle.text = info.plate_number
        view!!.findViewById<TabView>(R.id.carDriver).tvMiddle.text = info.driver
        view!!.findViewById<TabView>(R.id.driverPhone).tvMiddle.text = info.driver_phone
        view!!.findViewById<TabView>(R.id.carTeam).tvMiddle.text = info.fleet_name
        view!!.findViewById<TabView>(R.id.outStation).tvMiddle.text = info.store_name

    }
}
