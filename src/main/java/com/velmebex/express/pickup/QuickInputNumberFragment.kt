/*
 * Takes a typed phone number or a chosen customer for a quick pickup, checks the customer's
 * authentication status with the server, and then opens QuickPickDetailFragment with a pickup task
 * built locally. toAuthenticate builds the task data and starts the check. The response leads to
 * the detail screen directly, through AuthenticationConfirmFragment, or to toAuthenticationPickUp.
 * toPickDetail rebuilds both data objects every time, so any approve record id saved in
 * mPickupApproveRecordId during confirmation goes into the task.
 */
package com.velmebex.express.pickup

import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.authentication.ApproveBody
import com.velmebex.express.authentication.AuthenticationConfirmFragment
import com.velmebex.express.authentication.AuthenticationService
import com.velmebex.express.bigbar.common.BaseInputPhoneFragment
import com.velmebex.express.courier.R
import com.velmebex.express.pickup.type3.QuickPickDetailFragment
import com.velmebex.express.task.data.PickupData
import com.velmebex.express.task.data.PickupDetailData
import kotlinx.android.synthetic.main.fragment_input_phone.*
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class QuickInputNumberFragment: BaseInputPhoneFragment() {


    override fun getLayoutRes() = R.layout.fragment_input_phone

    /**
     * Both fields stay null until initPickData runs; toPickDetail then serializes them into the
     * detail fragment's arguments.
     */
    var pickupDetailData: PickupDetailData ?= null
    var pickData:PickupData ?= null


    override fun onDestroyView() {
        super.onDestroyView()
    }

    // Checks the customer's authentication before opening the pickup detail
    private fun pickupAuthenticate() {
        // The chain needs mCustomerData and its client_id to be non-null, or the !! throws before
        // any request is sent.
        lifecycleScope.launchWhenCreated {
            val response = Retrofit.Builder()
                .client(OKHttpWrapper.getClientInstance())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(fetchCallUrl())
                .build()
                .create(AuthenticationService::class.java)
                .getCustomerInfo(mCustomerData?.client_id!!.toString())
                .awaitFlashResponse()

            // A null response or a response with no data sends the courier to the authentication
            // pickup flow.
            if (response?.data == null) {
                toAuthenticationPickUp()
            } else {
                val data = response?.data
                if (data != null) {
                    // A customer on the white list skips the confirmation screen.
                    if (data.in_white_list) {
                        toPickDetail()
                    } else {
                        // The confirm screen calls back with a Boolean. True with rewrite_enable
                        // first posts a new approve record. True without rewrite_enable reuses the
                        // id from the customer info. False falls back to toAuthenticationPickUp.
                        start(
                            AuthenticationConfirmFragment {
                                if (it && data.rewrite_enable) {
                                    lifecycleScope.launchWhenCreated {
                                        // A country code containing "TH" in any case maps to 1 and
                                        // any other code maps to 2, so "th" gives 1 and "VN" gives
                                        // 2. Only the first image key is sent, so images_list must
                                        // not be empty.
                                        val responseResult = Retrofit.Builder()
                                            .client(OKHttpWrapper.getClientInstance())
                                            .addConverterFactory(GsonConverterFactory.create())
                                            .baseUrl(fetchCallUrl())
                                            .build()
                                            .create(AuthenticationService::class.java)
                                            .approveRecord(
                                                ApproveBody(
                                                    mCustomerData?.client_id,
                                                    if(data.country_code.contains("TH", true)) 1 else 2,
                                                    arrayListOf(data.images_list[0].object_key),
                                                    3))
                                            .awaitFlashResponse()
                                        // Only a non-null result stores the new record id and
                                        // moves on; a null result triggers no navigation.
                                        if (responseResult != null) {
                                            mPickupApproveRecordId = responseResult.data.id
                                            toPickDetail()
                                        }
                                    }
                                } else if (it && !data.rewrite_enable) {
                                    // Here the record id comes from the customer info response
                                    // rather than from a new approve request.
                                    mPickupApproveRecordId = response.data.id
                                    toPickDetail()
                                } else {
                                    toAuthenticationPickUp()
                                }
                            }.apply {
                                // The customer info is handed to the confirm fragment before it is
                                // started.
                                mData = data
                            }
                        )
                    }
                }
            }
        }
    }

    // Builds the local pickup task from the customer profile or the typed phone number
    private fun initPickData() {
        pickupDetailData = PickupDetailData(null, 0, 0, 0, 0, 0, 0, 0, 0, 0, mCustomerData,
            arrayListOf(), arrayListOf(), 1, 0, null, null, null, 0, null)
        // The approach time is whole seconds since the epoch stored as a Double, so 1700000000123
        // ms becomes 1.7E9.
        val approachTime = (System.currentTimeMillis() / 1000).toDouble()
        val customerName = if (mCustomerData != null) mCustomerData?.name else ""
        // With no customer profile, the mobile number is the text typed into inputCellPhone; with
        // a profile, major_mobile must be non-null.
        val customerMobile = if (mCustomerData != null) {
            mCustomerData?.major_mobile!!
        } else {
            inputCellPhone.text.toString()
        }
        // For an unknown customer the defaults are settlement category 1 with the nowPay text and
        // customer type 0 with empty text.
        val settlementCategory = if (mCustomerData != null) {
            mCustomerData!!.settlement_category ?: 1
        } else {
            1
        }
        val settlementCategoryText = if (mCustomerData != null) {
            mCustomerData!!.settlement_category_text!!
        } else {
            resources.getString(R.string.nowPay).toString()
        }
        val customerTypeCategory = if (mCustomerData != null) {
            mCustomerData!!.customer_type_category ?: 0
        } else {
            0
        }
        val customerTypeCategoryText = if (mCustomerData != null) {
            mCustomerData!!.customer_type_category_text ?: ""
        } else {
            ""
        }
        val scanMark = resources.getString(R.string.scanPickHint_or_t2)
        // Weighing category 1 puts the onlyWeight hint on its own line above the wage hint.
        val quickTips = if (pickupDetailData?.profile_info?.weighing_category == 1){
            "${resources.getString(R.string.onlyWeight)}\n${resources.getString(R.string.hintChangeOrderAboutWage)}"
        } else {
            resources.getString(R.string.hintChangeOrderAboutWage).toString()
        }
        val speedEnabled = mCustomerData?.speed_enabled ?: false
        val speedNote = mCustomerData?.speed_note ?: ""
        val clientId = pickupDetailData!!.profile_info?.client_id
        // mPickupApproveRecordId is read at this point, which is why toPickDetail calls
        // initPickData again after confirmation has set it.
        pickData = PickupData(
            -1, approachTime, 1, "", 1, "", customerName, customerMobile,
            "", "", "", "", "", "", "", "", "", "",
            0.0, 0.0, settlementCategory, settlementCategoryText, "0m", 0, 0, "", false, 1, 1, "",
            0.0, customerTypeCategory, customerTypeCategoryText, 7, "", 0, 3, "", "", false,
            null, scanMark, quickTips, null, false, false, speedEnabled, speedNote, false, null,
            null, 0.0, 0, null, false, clientId, mPickupApproveRecordId
        )
    }

    /**
     * The pickup data is built before the server check starts.
     */
    override fun toAuthenticate() {
        initPickData()
        pickupAuthenticate()
    }

    override fun toPickDetail() {
        initPickData()
        val intent = QuickPickDetailFragment()
        val bundle = Bundle()
        // The detail fragment receives both objects under these keys.
        bundle.putSerializable("type3_detail",pickupDetailData)
        bundle.putSerializable("pickTaskDetail",pickData)
        intent.arguments = bundle
        start(intent)
    }



}
