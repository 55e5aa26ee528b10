/*
 * Builds a pickup order for a return transfer: it prefills the pickup form from a
 * TransferReturnData passed in the arguments, then submits it to the transport-response pickup
 * endpoint. initData copies the source and destination codes into mRateParams, builds the sender
 * and receiver AddressData, fixes the parcel type, hides the insurance and COD sections, and keeps
 * the delivery number in changePno. submitOrder must run after initData, because it sends
 * changePno with the body and uses it to find deliveries in the cached app data. On success it
 * marks matching deliveries as pickup-enabled, switches the page status and returns RESULT_OK with
 * a pickSuccess flag.
 */
package com.velmebex.express.delivery

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import com.velmebex.core.app.ExpressApplication
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.configuration.data.ConfigItem
import com.velmebex.express.core.AppConfigImp
import com.velmebex.express.courier.R
import com.velmebex.express.pickup.fill.BaseFillFragment
import com.velmebex.express.task.TaskService
import com.velmebex.express.task.data.AddressData
import com.velmebex.express.task.data.PickupBody
import com.velmebex.express.task.data.TransferReturnData
import com.velmebex.express.util.ParcelTextFormatter
import com.velmebex.ids.R.id as ViewIds
import com.velmebex.widget.contacts.ContactsView
import com.velmebex.widget.dialog.LoadingDialog
import com.velmebex.widget.tabview.TabView
import androidx.lifecycle.lifecycleScope
import retrofit2.Retrofit

class TransportResponsePickupFragment : BaseFillFragment() {

    /**
     * Delivery number taken from the exchange data in initData; it stays empty when that argument
     * is absent, and submitOrder sends it as-is.
     */
    var changePno: String = ""

    /**
     * Falls back to null when the host is not a DeliveryActivity or has no delivery data loaded.
     */
    override fun calledPhoneNumber(): String? = (_mActivity as? DeliveryActivity)?.mDeliveryData?.dst_phone

    override fun initData() {
        super.initData()
        isBack = true
        (requireView().findViewById(ViewIds.freightInsureCheck) as CheckBox).visibility = View.GONE

        val responseView = requireView().findViewById<LinearLayout>(ViewIds.transportResponse)
        responseView.visibility = View.VISIBLE

        // A missing bundle, missing key or object of another type gives null, so the whole prefill
        // block is skipped and only the response panel and hidden insurance view change.
        val exchangeData = (arguments?.getSerializable("exchangeData") as? TransferReturnData)

        if (exchangeData != null) {
            mRateParams.srcCountryCode = exchangeData.src_country_code
            mRateParams.srcProvinceCode = exchangeData.src_province_code
            mRateParams.srcCityCode = exchangeData.src_city_code
            mRateParams.srcPostalCode = exchangeData.src_postal_code
            mRateParams.dstCountryCode = exchangeData.dst_country_code
            mRateParams.dstProvinceCode = exchangeData.dst_province_code
            mRateParams.dstCityCode = exchangeData.dst_city_code
            mRateParams.dstPostalCode = exchangeData.dst_postal_code

            // The receiver's second phone comes from dst_home_phone, while the sender below gets
            // null for it, so only the receiver line can show two numbers.
            mReceiverAddressData = AddressData(
                exchangeData.dst_name,
                exchangeData.dst_phone,
                exchangeData.dst_home_phone,
                "TH",
                exchangeData.dst_province_code,
                exchangeData.dst_province_name,
                exchangeData.dst_city_code,
                exchangeData.dst_city_name,
                exchangeData.dst_district_code,
                exchangeData.dst_district_name,
                exchangeData.dst_detail_address,
                exchangeData.dst_postal_code
            )
            mDeliverAddressData = AddressData(
                exchangeData.src_name,
                exchangeData.src_phone,
                null,
                "TH",
                exchangeData.src_province_code,
                exchangeData.src_province_name,
                exchangeData.src_city_code,
                exchangeData.src_city_name,
                exchangeData.src_district_code,
                exchangeData.src_district_name,
                exchangeData.src_detail_address,
                exchangeData.src_postal_code
            )
            // The type is set here and the type tab is disabled further down, so the user cannot
            // change it for this order.
            mTypeData = ConfigItem(0, getString(R.string.typeFile))

            // The !! operators hold here because both address objects were assigned just above in
            // this same block.
            requireView().findViewById<ContactsView>(ViewIds.send_address).updateViews(
                mDeliverAddressData!!.name,
                mDeliverAddressData!!.phone,
                mDeliverAddressData!!.detail_address,
                ParcelTextFormatter.getStandThreeAddress(
                    mDeliverAddressData!!.province_name,
                    mDeliverAddressData!!.city_name,
                    mDeliverAddressData!!.district_name
                )
            )
            // The receiver's second phone, when present, is shown after the first one
            val phone2 = mReceiverAddressData!!.phone2
            // With phone "0812" and phone2 "0899" the line shows "0812,0899"; when phone2 is null
            // or "" it shows only "0812".
            requireView().findViewById<ContactsView>(ViewIds.collect_address).updateViews(
                mReceiverAddressData!!.name,
                if (phone2.isNullOrEmpty()) mReceiverAddressData!!.phone else mReceiverAddressData!!.phone + "," + mReceiverAddressData!!.phone2,
                mReceiverAddressData!!.detail_address,
                ParcelTextFormatter.getStandThreeAddress(
                    mReceiverAddressData!!.province_name,
                    mReceiverAddressData!!.city_name,
                    mReceiverAddressData!!.district_name
                )
            )
            (requireView().findViewById(ViewIds.tab_type) as TabView).tvMiddle.text =
                mTypeData?.text.toString()
            (requireView().findViewById(ViewIds.tab_type) as TabView).isEnabled = false

            (requireView().findViewById(ViewIds.llCod) as LinearLayout).visibility = View.GONE
            (requireView().findViewById(ViewIds.transportResponseNumber) as TextView).text = getString(R.string.transportResponseNumber) + " " + exchangeData.return_receipt_no

            changePno = exchangeData.delivery_pno
        }

        requireView().findViewById<LinearLayout>(ViewIds.freightInsureView).visibility =
            View.GONE
    }

    /**
     * Forces settlement_category to 2 on every submitted body before sending, overriding any value
     * the form set.
     */
    override fun submitOrder(
        loading: LoadingDialog,
        submitBody: PickupBody
    ) {
        submitBody.settlement_category = 2
        // The coroutine is tied to the view's lifecycle scope, so it is cancelled if the fragment
        // is destroyed before the response arrives.
        lifecycleScope.launchWhenCreated {
            // A new Retrofit service is built on each submit, using the shared OkHttp client, Gson
            // conversion and the base URL returned by fetchCallUrl.
            val retService = Retrofit.Builder()
                .client(OKHttpWrapper.getClientInstance())
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .baseUrl(fetchCallUrl())
                .build()
                .create(TaskService::class.java)
            val response = retService.transportResponsePick(changePno,submitBody)
            val result = response.awaitFlashResponse()
            // The dialog is dismissed and submit re-enabled before the result is checked, so any
            // failure or non-1 code leaves the form ready to retry.
            loading.dismiss()
            requireView().findViewById<TextView>(ViewIds.submit).isEnabled = true
            // Only code 1 with non-null data counts as success; every other outcome changes
            // nothing else on the screen.
            if (result?.code == 1) {
                val data = result.data
                if (data != null) {
                    (_mActivity as? DeliveryActivity)?.mDeliveryData?.receipt_pickup_enabled =
                        true
                    (ExpressApplication.instance().mConfig as AppConfigImp).mAppData?.delivery?.filter {
                        it.recent_pno == changePno
                    }?.forEach {
                        it.receipt_pickup_enabled = true
                    }
                    // The new status must be set before pageStatusChange, which the base class
                    // uses to react to it.
                    pageStatus = 1
                    pageStatusChange()

                    requireView().findViewById<TextView>(ViewIds.fillNew).visibility =
                        View.GONE
                    mParcelData = data
                    // The caller receives RESULT_OK plus pickSuccess = true only on this success
                    // path.
                    setFragmentResult(Activity.RESULT_OK, Bundle().apply {
                        putBoolean("pickSuccess", true)
                    })
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
