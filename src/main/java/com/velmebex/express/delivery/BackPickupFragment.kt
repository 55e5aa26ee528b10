/*
 * Builds a return-pickup form on top of BaseFillFragment. initData marks the form as a return and
 * hides the freight-insurance controls. When an "exchangeData" argument is present, it fills the
 * rate parameters, both addresses, the article category and the labels from that exchange record.
 * submitOrder sends the filled PickupBody to TaskService.changePick along with the delivery number
 * kept in changePno, and on success reports back to the caller and switches the page state. The
 * phone number to call comes from the hosting DeliveryActivity.
 */
package com.velmebex.express.delivery

import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.configuration.data.ConfigItem
import com.velmebex.express.courier.R
import com.velmebex.express.pickup.fill.BaseFillFragment
import com.velmebex.express.task.TaskService
import com.velmebex.express.task.data.AddressData
import com.velmebex.express.task.data.ChangeInfoReturn
import com.velmebex.express.task.data.PickupBody
import com.velmebex.express.util.ParcelTextFormatter
import com.velmebex.express.courier.R.id as ViewIds
import com.velmebex.widget.contacts.AdminContactsView
import com.velmebex.widget.contacts.ContactsView
import com.velmebex.widget.dialog.LoadingDialog
import com.velmebex.widget.tabview.TabView
import me.yokeyword.fragmentation.ISupportFragment
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class BackPickupFragment : BaseFillFragment() {

    /**
     * Filled only from the exchange argument's delivery_pno in initData; submitOrder sends
     * whatever value it holds unchanged.
     */
    var changePno: String = ""

    override fun initData() {
        // Base setup runs first, so the flag and visibility changes below take effect on top of
        // it.
        super.initData()
        isBack = true
        requireView().findViewById<LinearLayout>(ViewIds.groupBack).visibility = View.VISIBLE
        requireView().findViewById<CheckBox>(ViewIds.freightInsureCheck).visibility = View.GONE
        // The safe cast yields null for a missing argument or one of another type, which skips all
        // prefilling below and leaves only the visibility changes.
        val data = arguments?.getSerializable("exchangeData") as? ChangeInfoReturn
        if (data != null) {
            // Both ends of the rate parameters are copied from the exchange so the freight quote
            // uses its origin and destination codes.
            mRateParams.srcCountryCode = data.src_country_code
            mRateParams.srcProvinceCode = data.src_province_code
            mRateParams.srcCityCode = data.src_city_code
            mRateParams.srcPostalCode = data.src_postal_code
            mRateParams.dstCountryCode = data.dst_country_code
            mRateParams.dstProvinceCode = data.dst_province_code
            mRateParams.dstCityCode = data.dst_city_code
            mRateParams.dstPostalCode = data.dst_postal_code
            // The receiver is built from the dst_ fields with the country fixed to "TH"; the
            // sender below uses the src_ fields and has no second phone.
            mReceiverAddressData = AddressData(
                name = data.dst_name,
                phone = data.dst_phone,
                phone2 = data.dst_home_phone,
                country_code = "TH",
                province_code = data.dst_province_code,
                province_name = data.dst_province_name,
                city_code = data.dst_city_code,
                city_name = data.dst_city_name,
                district_code = data.dst_district_code,
                district_name = data.dst_district_name,
                detail_address = data.dst_detail_address,
                postal_code = data.dst_postal_code
            )
            mDeliverAddressData = AddressData(
                name = data.src_name,
                phone = data.src_phone,
                phone2 = null,
                country_code = "TH",
                province_code = data.src_province_code,
                province_name = data.src_province_name,
                city_code = data.src_city_code,
                city_name = data.src_city_name,
                district_code = data.src_district_code,
                district_name = data.src_district_name,
                detail_address = data.src_detail_address,
                postal_code = data.src_postal_code
            )
            // The category id from the exchange is converted with toLong to match ConfigItem's id.
            mTypeData = ConfigItem(
                id = data.article_category.toLong(),
                text = data.article_category_text
            )
            val senderView = requireView().findViewById<ContactsView>(ViewIds.send_address)
            // The !! reads are on fields assigned just above in this same block.
            senderView.updateViews(
                name = mDeliverAddressData!!.name,
                number = mDeliverAddressData!!.phone,
                address = mDeliverAddressData!!.detail_address,
                district = ParcelTextFormatter.getStandThreeAddress(
                    province = mDeliverAddressData!!.province_name,
                    city = mDeliverAddressData!!.city_name,
                    district = mDeliverAddressData!!.district_name
                )
            )
            val receiverView = requireView().findViewById<ContactsView>(ViewIds.collect_address)
            receiverView.updateViews(
                name = mReceiverAddressData!!.name,
                number = if (mReceiverAddressData!!.phone2.isNullOrEmpty()) {
                    mReceiverAddressData!!.phone
                } else {
                    "${mReceiverAddressData!!.phone},${mReceiverAddressData!!.phone2}"
                },
                address = mReceiverAddressData!!.detail_address,
                district = ParcelTextFormatter.getStandThreeAddress(
                    province = mReceiverAddressData!!.province_name,
                    city = mReceiverAddressData!!.city_name,
                    district = mReceiverAddressData!!.district_name
                )
            )
            requireView().findViewById<TabView>(ViewIds.tab_type).apply {
                this.tvMiddle.text = mTypeData!!.text.toString()
            }
            requireView().findViewById<TextView>(ViewIds.customerNo).text = "${getString(R.string.customerOrderNum)} ${data.out_trade_no}"
            requireView().findViewById<TextView>(ViewIds.olderPno).text = "${getString(R.string.oldPno)} ${data.exchange_pno}"
            changePno = data.delivery_pno
        }
        // Hidden whether or not exchange data was given.
        requireView().findViewById<LinearLayout>(ViewIds.freightInsureView).visibility = View.GONE
    }

    override fun submitOrder(loading: LoadingDialog, submitBody: PickupBody) {
        // The body's settlement category is forced to 2 before sending, replacing any value the
        // base form set.
        submitBody.settlement_category = 2
        // launchWhenCreated runs the request only while the lifecycle is at least CREATED.
        lifecycleScope.launchWhenCreated {
            // A new Retrofit client is built on each submit, using the shared OkHttp client and
            // the base URL from fetchCallUrl.
            var result = Retrofit.Builder()
                .client(OKHttpWrapper.getClientInstance())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(fetchCallUrl())
                .build()
                .create(TaskService::class.java)
                .changePick(changePno, submitBody)
                .awaitFlashResponse()
            // The dialog is closed and the submit button re-enabled for every outcome, including a
            // null result, so the user can submit again.
            loading.dismiss()
            requireView().findViewById<TextView>(ViewIds.submit).isEnabled = true
            // Only code 1 counts as success; any other code or a null result leaves the page as it
            // is.
            if (result?.code == 1) {
                result?.run {
                    // A bundle with pickSuccess set to true is returned as RESULT_OK to the
                    // fragment that opened this one.
                    Bundle().apply {
                        putBoolean("pickSuccess",true)
                    }.run {
                        setFragmentResult(ISupportFragment.RESULT_OK,this)
                    }
                    (_mActivity as? DeliveryActivity)?.mDeliveryData?.exchange_enabled = true
                    // Status 1 followed by pageStatusChange moves the base form into its
                    // post-submit state; the response data is then kept in mParcelData.
                    pageStatus = 1
                    pageStatusChange()
                    requireView().findViewById<TextView>(ViewIds.fillNew).visibility = View.GONE
                    mParcelData = data
                }
            }
        }
    }

    override fun calledPhoneNumber(): String? {
        // Returns null when the host is not a DeliveryActivity or has no delivery data.
        return (_mActivity as? DeliveryActivity)?.mDeliveryData?.dst_phone
    }

}
