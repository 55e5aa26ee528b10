/*
 * Collects beneficiary details for insurance and submits them to the server. On view preparation
 * it copies the profile's authentication type, then shows one of two input panels based on
 * customer_type_category and authentication_type. Each submit button checks its fields, asks for
 * confirmation in an alert, builds a BeneficiaryBody from mCustomerInfo plus the typed values and
 * selectedId, and passes it to addInsurance. A response code of 1 sets an OK fragment result and
 * goes back. mCustomerInfo must be assigned before the view is prepared.
 */
package com.velmebex.express.pickup.applyinsurance

import android.app.Activity
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.velmebex.core.fragment.BaseTabFragment
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.configuration.ConfigurationReader
import com.velmebex.express.courier.R
import com.velmebex.express.insurance.BeneficiaryBody
import com.velmebex.express.insurance.InsuranceService
import com.velmebex.express.task.data.UserProfile
import com.velmebex.view.click.clickWithTrigger
import kotlinx.android.synthetic.main.fragment_add_insurance.*
import org.jetbrains.anko.alert
import org.jetbrains.anko.selector
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * 添加保险
 */
class AddInsuranceFragment : BaseTabFragment() {

    companion object {
        const val ARG_AMOUNT = "amount"
        const val DEFAULT_KA_TYPE = "1"
        const val ARG_KA_TYPE = "kaType"
    }

    private var amount: String? = null

    /**
     * Id of the appellation picked in the getResource selector; it stays 0 if the user never picks
     * one, and 0 is then sent in either body.
     */
    var selectedId = 0L

    /**
     * A new Retrofit service is built on every call, using the shared OkHttp client and the base
     * URL from fetchCallUrl. Running in lifecycleScope ties the request to the fragment's
     * lifecycle.
     */
    private fun addInsurance(body: BeneficiaryBody) {
        lifecycleScope.launchWhenCreated {
            val response = Retrofit.Builder()
                .client(OKHttpWrapper.getClientInstance())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(fetchCallUrl())
                .build()
                .create(InsuranceService::class.java)
                .beneficiary(body)
                .awaitFlashResponse()
            // Only code 1 counts as success; any other code or a null response leaves the screen
            // open with no message.
            if (response?.code == 1) {

                // The result is set before popping, so the previous screen receives RESULT_OK when
                // this fragment closes.
                setFragmentResult(Activity.RESULT_OK, Bundle())
                _mActivity.onBackPressed()
            }
        }
    }


    private fun initListener() {
        ai_titleBar.back.clickWithTrigger {
            _mActivity.onBackPressed()
        }
        // The identity field is filled from a selector rather than typed, which also sets
        // selectedId.
        et_vai_identity.clickWithTrigger {
            getResource()

        }
        bt_vai.clickWithTrigger {
            if (TextUtils.isEmpty(et_vai_identity.text.toString()) || TextUtils.isEmpty(
                    et_vai_name.text.toString()
                ) || TextUtils.isEmpty( et_vai_number.text.toString())
            )
                Toast.makeText(requireActivity(), R.string.insurance_info_tip_one, Toast.LENGTH_SHORT)
                    .show()
            else {
                // An ID number needs at least 8 characters: 7 characters shows the length toast
                // and sends nothing.
                if (et_vai_number.text.toString().length < 8) {
                    val msg = getString(R.string.id_card_length_limit)
                    Toast.makeText(requireActivity(), msg, Toast.LENGTH_SHORT)
                        .show()
                } else {
                    requireActivity().alert(getString(R.string.insurance_tip_warn_dialog)) {
                        positiveButton(com.velmebex.express.update.R.string.confirm) {

                            // If mCustomerInfo is null, confirming does nothing; a null
                            // customer_type_category throws on the force-unwrap.
                            mCustomerInfo?.run {

                                // individual beneficiary: authentication type 2, name and ID number
                                val body = BeneficiaryBody(
                                    client_id,
                                    customer_type_category!!,
                                    2,
                                    selectedId,
                                    et_vai_name.text.toString(),
                                    null,
                                    et_vai_number.text.toString(),
                                    null
                                )
                                addInsurance(body)
                            }

                        }
                        negativeButton(com.velmebex.express.update.R.string.cancel) {}
                    }.show()

                }

            }

        }
        bt_vat.clickWithTrigger {
            if (TextUtils.isEmpty(et_vat_name.text.toString()) || TextUtils.isEmpty(
                    et_vat_number.text.toString()
                )
            )
                Toast.makeText(requireActivity(), R.string.insurance_info_tip_two, Toast.LENGTH_SHORT)
                    .show()
            else {
                // A tax number needs at least 13 characters: 12 characters is rejected with the
                // length toast.
                if (et_vat_number.text.toString().length<13){
                    val msg = getString(R.string.tax_id_length_limit)
                    Toast.makeText(requireActivity(), msg, Toast.LENGTH_SHORT)
                        .show()
                }else {
                    requireActivity().alert(getString(R.string.insurance_tip_warn_dialog)) {
                        positiveButton(com.velmebex.express.update.R.string.confirm) {
                            // Unlike the individual form, this body sends the authenticationType
                            // copied from the profile rather than a fixed value.
                            mCustomerInfo?.run {

                                // company beneficiary: name and tax number
                                val body = BeneficiaryBody(
                                    client_id,
                                    customer_type_category!!,
                                    authenticationType,
                                    selectedId,
                                    null,
                                    et_vat_name.text.toString(),
                                    null,
                                    et_vat_number.text.toString()
                                )
                                addInsurance(body)
                            }
                        }
                        negativeButton(com.velmebex.express.update.R.string.cancel) {}
                    }.show()
                }

            }
        }
    }

    /**
     * Starts at 1 but is overwritten in onViewPrepared before any button can be pressed.
     */
    private var authenticationType = 1

    /**
     * Category 1 always shows view_amount_1 with the tip_one title. Category 2 shows view_amount_2
     * for authentication type 1 and view_amount_1 for type 2. Any other value leaves the layout's
     * default visibility and title.
     */
    private fun initViews() {
        when (mCustomerInfo?.customer_type_category) {
            2 -> {
                when (mCustomerInfo?.authentication_type) {
                    1 -> {
                        ai_titleBar.tvTitle.text = resources.getString(R.string.insurance_info_tip_two)
                        view_amount_1.visibility = View.GONE
                        view_amount_2.visibility = View.VISIBLE
                    }
                    2 -> {
                        ai_titleBar.tvTitle.text = resources.getString(R.string.insurance_info_tip_one)
                        view_amount_1.visibility = View.VISIBLE
                        view_amount_2.visibility = View.GONE
                    }
                }
            }
            1 -> {
                ai_titleBar.tvTitle.text = resources.getString(R.string.insurance_info_tip_one)
                view_amount_1.visibility = View.VISIBLE
                view_amount_2.visibility = View.GONE
            }
        }
    }

    override fun getLayoutRes() = R.layout.fragment_add_insurance

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        // This throws if mCustomerInfo or its authentication_type is null, so the caller must set
        // the profile before the view is created.
        authenticationType = mCustomerInfo?.authentication_type!!
        initViews()
        initListener()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    var mCustomerInfo: UserProfile? = null

    /**
     * Reads the beneficiary_appellation_category config list and offers its texts as choices; a
     * null or empty list shows no selector. The same index i is used for items and data, which
     * stay aligned because items is a one-to-one map of data.
     */
    private fun getResource() {
        lifecycleScope.launchWhenCreated {
            val data = ConfigurationReader.instance().getConfigItemListFromJson("beneficiary_appellation_category")
            if (data.isNullOrEmpty()) return@launchWhenCreated
            val items = data.map { it.text }
            requireActivity().selector(resources.getString(R.string.person_identity), items) { _, i ->
                et_vai_identity.text = items[i]
                selectedId = data[i].id
            }
        }
    }


}
