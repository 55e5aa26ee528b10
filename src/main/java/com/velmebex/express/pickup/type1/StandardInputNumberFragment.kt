/*
 * Phone-number entry screen for standard pickup tasks that builds the pickup task and detail
 * locally from the entered customer, stores them on PickupActivity, then opens the pick detail.
 * Authentication first fetches the customer's verification info over the network. White-listed
 * customers go straight on; others pass through a confirmation screen that may submit an approval
 * record. Any mPickupApproveRecordId set during that flow reaches the task because toPickDetail
 * rebuilds the data right before navigating.
 */
package com.velmebex.express.pickup.type1

import androidx.lifecycle.lifecycleScope
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.authentication.ApproveBody
import com.velmebex.express.authentication.AuthenticationConfirmFragment
import com.velmebex.express.authentication.AuthenticationService
import com.velmebex.express.bigbar.common.BaseInputPhoneFragment
import com.velmebex.express.courier.R
import com.velmebex.express.pickup.PickupActivity
import com.velmebex.express.task.data.PickupData
import com.velmebex.express.task.data.PickupDetailData
import com.velmebex.widget.input.ClearImageEditText
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * description：普通任务填单页面
 */
class StandardInputNumberFragment : BaseInputPhoneFragment() {

    /**
     * The data is built before the network check, so the activity already holds it while
     * authentication runs; toPickDetail rebuilds it afterwards.
     */
    override fun toAuthenticate() {
        initPickupData()
        pickupAuthenticate()
    }

    override fun toPickDetail() {
        initPickupData()
        start(PickDetailFragment())
    }


    // 获取用户认证信息
    private fun pickupAuthenticate() {
        // Runs once the fragment is at least created; each request builds its own Retrofit
        // instance on the shared OkHttp client with a Gson converter.
        lifecycleScope.launchWhenCreated {
            val authRetrofit = Retrofit.Builder()
                .client(OKHttpWrapper.getClientInstance())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(fetchCallUrl())
                .build()
            val authService = authRetrofit.create(AuthenticationService::class.java)
            // Requires mCustomerData with a client_id, which is sent as a string.
            val authResponse = authService.getCustomerInfo(mCustomerData?.client_id!!.toString())
            val responseData = authResponse.awaitFlashResponse()
            // A null response or missing data sends the user to the authentication flow instead.
            if (responseData?.data == null) {
                toAuthenticationPickUp()
            } else {
                responseData.data?.let {
                    // White-listed customers skip the confirmation screen.
                    if (it.in_white_list) {
                        toPickDetail()
                    } else {
                        // Other customers see a confirmation screen carrying this info; its
                        // callback picks the next step from the user's choice and rewrite_enable.
                        AuthenticationConfirmFragment { isConfirm ->
                            if (isConfirm && it.rewrite_enable) {
                                lifecycleScope.launchWhenCreated {
                                    val authRetrofit1 = Retrofit.Builder()
                                        .client(OKHttpWrapper.getClientInstance())
                                        .addConverterFactory(GsonConverterFactory.create())
                                        .baseUrl(fetchCallUrl())
                                        .build()
                                    val authService1 =
                                        authRetrofit1.create(AuthenticationService::class.java)
                                    // Submits an approval record that uses only the first image's
                                    // key; credentials_category is 1 when country_code contains TH
                                    // ignoring case (for example "th" gives 1) and 2 otherwise.
                                    val authResponse1 =
                                        authService1.approveRecord(
                                            ApproveBody(
                                                customer_id = mCustomerData?.client_id,
                                                credentials_category = if (it.country_code.contains(
                                                        "TH",
                                                        true
                                                    )
                                                ) 1 else 2,
                                                images = arrayListOf(
                                                    it.images_list[0].object_key
                                                ),
                                                pickup_approve_type_category = 3
                                            )
                                        )
                                    val responseData1 = authResponse1.awaitFlashResponse()
                                    // If no response comes back, nothing navigates; otherwise the
                                    // new record's id goes into the task that toPickDetail builds.
                                    responseData1?.let { approveResponse ->
                                        mPickupApproveRecordId = approveResponse.data.id
                                        toPickDetail()
                                    }
                                }
                            } else if (isConfirm && !it.rewrite_enable) {
                                // Without rewrite, the id from the customer info response is used
                                // as the approval record id.
                                mPickupApproveRecordId = responseData.data.id
                                toPickDetail()
                            } else {
                                // Declining the confirmation returns to the authentication flow.
                                toAuthenticationPickUp()
                            }
                        }.apply {
                            mData = it
                        }.run {
                            // The qualified this is needed because inside run the receiver is the
                            // confirmation fragment, not this one.
                            this@StandardInputNumberFragment.start(this)
                        }
                    }
                }
            }
        }
    }

    private fun initPickupData() {
        // The detail starts with -1, zero counts and empty lists, and holds the current customer
        // data or null.
        val pickupDetail = PickupDetailData(
            -1,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            if (mCustomerData == null) null else mCustomerData,
            arrayListOf(),
            arrayListOf(),
            1,
            0,
            null,
            "",
            "",
            0
        )

        // Whole seconds since the epoch as a Double; for example, 1234567 ms gives 1234.0.
        val ts = (System.currentTimeMillis() / 1000).toDouble()
        // Both objects are stored only when the host is a PickupActivity; otherwise they are built
        // and dropped.
        val pickupTask = PickupData(
            -1,
            ts,
            1,
            "",
            1,
            "",
            if (mCustomerData != null) {
                mCustomerData?.name
            } else "",
            if (mCustomerData != null) {
                // With customer data the main mobile is used; otherwise the number typed into
                // inputCellPhone.
                mCustomerData?.major_mobile!!
            } else {
                requireView().findViewById<ClearImageEditText>(R.id.inputCellPhone).text.toString()
            },
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            0.0,
            0.0,
            if (mCustomerData != null) {
                // A missing settlement category falls back to 1 and its text to the nowPay string,
                // which is also used when there is no customer.
                mCustomerData!!.settlement_category ?: 1
            } else {
                1
            },
            if (mCustomerData != null) {
                mCustomerData!!.settlement_category_text ?: resources.getString(R.string.nowPay)
            } else {
                resources.getString(R.string.nowPay)
            },
            "0m",
            0,
            0,
            "",
            false,
            1,
            1,
            "",
            0.0,
            if (mCustomerData != null) {
                // Customer type falls back to 0 and its text to empty.
                mCustomerData!!.customer_type_category ?: 0
            } else {
                0
            },
            if (mCustomerData != null) {
                mCustomerData!!.customer_type_category_text ?: ""
            } else {
                ""
            },
            5,
            "",
            0,
            3,
            "",
            "",
            false,
            null,
            resources.getString(R.string.courierPrint),
            if (mCustomerData?.weighing_category == 1) {
                // Only weighing_category 1 sets the onlyWeight label; anything else, including no
                // customer, leaves it null.
                this.getString(R.string.onlyWeight)
            } else null,
            null,
            client_id = mCustomerData?.client_id,
            pickup_approve_record_id = mPickupApproveRecordId
        )

        (_mActivity as? PickupActivity)?.mPickTaskDetail = pickupTask
        (_mActivity as? PickupActivity)?.mPickupDetail = pickupDetail
    }
}
