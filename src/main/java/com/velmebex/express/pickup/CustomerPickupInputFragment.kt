/*
 * Builds a placeholder pickup task for a customer and opens QuickPickDetailFragment with it,
 * without looking up any existing order. A UserProfile may arrive under the "userinfo" argument.
 * onViewPrepared stores it in the inherited mCustomerData and, only when it is present, calls
 * toAuthenticate at once. toAuthenticate fills a PickupDetailData and a PickupData mostly with
 * fixed defaults, and copies the name, phone, settlement and customer-type fields from the profile
 * when there is one. Both objects are passed on as serialized arguments under "type3_detail" and
 * "pickTaskDetail".
 */
package com.velmebex.express.pickup

import android.os.Bundle
import android.view.View
import com.velmebex.express.bigbar.common.BaseInputPhoneFragment
import com.velmebex.express.courier.R
import com.velmebex.express.pickup.type3.QuickPickDetailFragment
import com.velmebex.express.task.data.PickupData
import com.velmebex.express.task.data.PickupDetailData
import com.velmebex.express.task.data.UserProfile
import kotlinx.android.synthetic.main.fragment_input_phone.*

/**
 * 客户取件
 */
class CustomerPickupInputFragment : BaseInputPhoneFragment() {
    companion object {
        /**
         * Argument key under which callers put the UserProfile; SpecialPickupInputFragment uses
         * the same string.
         */
        const val userInfoKey = "userinfo"
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(view, savedInstanceState)
        // A missing bundle or key gives null, so the cast to the nullable type does not fail when
        // no profile was passed.
        mCustomerData = arguments?.getSerializable(userInfoKey) as UserProfile?
        if (mCustomerData != null) {
                    // With a profile, phone entry is bypassed and the detail screen opens
                    // directly.
                    toAuthenticate()
        }
    }


    override fun toAuthenticate() {
        val type3Data = PickupDetailData(
            null, 0, 0, 0, 0, 0, 0, 0, 0, 0, mCustomerData, ArrayList(), ArrayList(), 1, 0, null, null, null
        )
        // Current time in whole seconds, turned into a Double: 1700000000123 ms becomes
        // 1700000000.0, because the integer division drops the milliseconds before the conversion.
        val bookId = (System.currentTimeMillis() / 1000).toDouble()
        val bookName = if (mCustomerData != null) mCustomerData?.name else ""
        // The profile's major_mobile takes priority over the typed number; when a profile is
        // present but major_mobile is null, the !! throws here.
        val bookPhone =
            if (mCustomerData != null) mCustomerData?.major_mobile!! else inputCellPhone.text.toString()

        // Settlement text is the profile's text, which must be non-null when a profile exists, or
        // otherwise the nowPay string. When weighing_category is 1, the last hint gets an
        // onlyWeight line prepended. special_customer_type comes from the profile.
        val pickTaskDetail = PickupData(
            -1,
            bookId,
            1,
            "",
            1,
            "",
            bookName,
            bookPhone,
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
            mCustomerData?.settlement_category ?: 1,
            if (mCustomerData != null) mCustomerData!!.settlement_category_text!!
            else resources.getString(R.string.nowPay),
            "0m",
            0,
            0,
            "",
            false,
            1,
            1,
            "",
            0.0,
            mCustomerData?.customer_type_category ?: 0,
            mCustomerData?.customer_type_category_text ?: "",
            7,
            "",
            0,
            3,
            "",
            "",
            false,
            null,
            resources.getString(R.string.scanPickHint),
            if (type3Data.profile_info?.weighing_category == 1) resources.getString(R.string.onlyWeight) + "\n" + resources.getString(
                R.string.hintChangeOrderAboutWage
            ) else resources.getString(R.string.hintChangeOrderAboutWage),
            null,
            speed_enabled = mCustomerData?.speed_enabled ?: false,
            speed_note = mCustomerData?.speed_note,
            client_id = type3Data.profile_info?.client_id,
            pickup_approve_record_id = null,
            special_customer_type = mCustomerData?.special_customer_type
        )

        val quickPickDetailFragment = QuickPickDetailFragment()
        val bundle = Bundle()
        bundle.putSerializable("type3_detail", type3Data)
        bundle.putSerializable("pickTaskDetail", pickTaskDetail)
        quickPickDetailFragment.arguments = bundle
        // The arguments are attached before the replace so the new fragment can read them when it
        // starts.
        replaceFragment(quickPickDetailFragment, false)
    }

    override fun toPickDetail() {
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_input_phone
    }

}
