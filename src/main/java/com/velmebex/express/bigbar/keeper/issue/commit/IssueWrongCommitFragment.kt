/*
 * Collects corrected recipient details for a parcel whose issue reason is a wrong address, and
 * submits them through mViewModel.commit. When preAddressData is null, the confirm button sends a
 * body with only the reason id, and a successful commit finishes the activity. Otherwise the form
 * is validated and built into AddressData. It is compared field by field with preAddressData, and
 * any differences are shown in a confirmation dialog before onResult submits. A successful commit
 * then replaces this fragment with IssueWrongPrintFragment. The confirm button stays disabled
 * while a request is running and is re-enabled only on failure or error.
 */
package com.velmebex.express.bigbar.keeper.issue.commit

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import com.velmebex.core.net.ResponseData
import com.velmebex.core.netx.Result
import com.velmebex.express.bigbar.keeper.IssueWrongPrintFragment
import com.velmebex.express.common.vm.FlashResponseObserver
import com.velmebex.express.configuration.data.AddressTableItem
import com.velmebex.express.courier.R
import com.velmebex.express.parcel.data.DifficultBody
import com.velmebex.express.parcel.data.FlagReasonReturn
import com.velmebex.express.task.data.AddressData
import com.velmebex.view.click.clickWithTrigger
import kotlinx.android.synthetic.main.fragment_issue_wrong_commit.*
import org.jetbrains.anko.alert
import org.jetbrains.anko.toast

class IssueWrongCommitFragment:BaseIssueCommitFragment(){

    override fun getLayoutRes(): Int =
        R.layout.fragment_issue_wrong_commit

    /**
     * Wires the confirm and back buttons and registers one observer on mCommitResult, so each
     * commit outcome updates this screen.
     */
    private fun initViewListeners() {
        v_fragment_issue_wrong_commit_ok.clickWithTrigger {
            // With no previous address there is nothing to edit or compare, so validation is
            // skipped and the reason-only body is sent.
            if (preAddressData==null){
                onResult(null)
            }else{
                validateAndSubmit()
            }
        }
        v_fragment_issue_wrong_commit_tb.back.setOnClickListener {
            pop()
        }
        val commitResult = mViewModel.mCommitResult
        commitResult.observe(this,object : FlashResponseObserver<ResponseData<Any>,ResponseData<Any>>(_mActivity){
            override fun successResponse(responseData: ResponseData<Any>) {
                requireActivity().toast(getString(R.string.issue_submit_wrong_success))
                // The same null check as on confirm decides where the flow goes next: finish when
                // there was no address, otherwise open the print screen with the order id under
                // the "PNO" key.
                if (preAddressData==null){
                    _mActivity.finish()
                }else{
                    val fragment = IssueWrongPrintFragment()
                    val bundle = Bundle()
                    bundle.putString("PNO", mOrderId)
                    fragment.arguments = bundle
                    startWithPop(fragment)
                }
            }

            // After the base observer has handled the result, the loading dialog that onResult
            // showed is dismissed.
            override fun onResponse(result: Result<ResponseData<Any>, ResponseData<Any>>) {
                super.onResponse(result)
                mLoading.dismiss()
            }

            // The button was disabled in onResult, so failure and error must re-enable it or the
            // user cannot retry.
            override fun failResponse(data: ResponseData<Any>?) {
                super.failResponse(data)
                v_fragment_issue_wrong_commit_ok.isEnabled = true
            }

            override fun errorResponse(exception: Throwable) {
                super.errorResponse(exception)
                v_fragment_issue_wrong_commit_ok.isEnabled = true
            }


        })
    }

    /**
     * Disables the button and shows loading before the request, so a second tap cannot send a
     * duplicate commit. mReason must be non-null here, or the `!!` throws.
     */
    internal fun onResult(data: AddressData?){
        v_fragment_issue_wrong_commit_ok.isEnabled = false
        mLoading.show()
        // Recipient fields come from the form data. Country name and district default come instead
        // from the current mParcelFlagReason value, and are null if that LiveData holds nothing.
        if (data != null){
            var difficultBody = DifficultBody(
                mReason!!.id.toInt(),
                null,
                null,
                null,
                dst_name = data.name,
                dst_phone = data.phone,
                dst_home_phone = data.phone2,
                dst_country_code = data.country_code,
                dst_province_code = data.province_code,
                dst_province_name = data.province_name,
                dst_city_code = data.city_code,
                dst_city_name = data.city_name,
                dst_district_code = data.district_code,
                dst_district_name = data.district_name,
                dst_detail_address = data.detail_address,
                dst_postal_code = data.postal_code,
                dst_country_name = mIssueCommitDataViewModel?.mParcelFlagReason?.value?.dst_country_name,
                dst_district_default = mIssueCommitDataViewModel?.mParcelFlagReason?.value?.dst_district_default
            )
            mViewModel.commit(mOrderId, difficultBody)
        }else{
            // With null data, only the reason id is sent and the three following positional fields
            // are null.
            mViewModel.commit(mOrderId, DifficultBody(
                mReason!!.id.toInt(),
                null,
                null,
                null
            ))
        }
    }

    private fun initView(){
        v_fragment_issue_wrong_commit_order_id.tvMiddle.text = mOrderId
        // Throws if mReason is null, so it must be set before the view is prepared.
        v_fragment_issue_wrong_commit_reason.tvMiddle.text = mReason!!.text
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Hides the keyboard whenever a result returns to this fragment.
        hideSoftInput()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(view, savedInstanceState)
        initView()
        initViewListeners()
        // INVISIBLE rather than GONE hides the address-change area and tips but keeps their space
        // in the layout.
        if (preAddressData==null){
            _change_layout.visibility = View.INVISIBLE
            _tips.visibility = View.INVISIBLE
            v_fragment_issue_wrong_commit_reason_detail.text = getString(R.string.is_not_self_not_commit)
        }else{
            v_fragment_issue_wrong_commit_reason_detail.text = getString(R.string.need_to_be_send_right_now)
        }
        // Clears any focus listener the phone field already had, so focus changes trigger no extra
        // handling.
        input_phone_number.onFocusChangeListener = null
    }

    /**
     * Joins the region fields with tabs. Kotlin string concatenation turns a null part into the
     * text "null", so a missing postal code gives "...\tnull".
     */
    private fun formatAddress(item: AddressTableItem): String{
        return (item.province_name + "\t" +
                item.city_name + "\t" +
                item.district_name + "\t" +
                item.postal_code)
    }

    /**
     * Maps server flag data into AddressData. A null phone becomes "". A null country code gives
     * null from `?.toString()`, which fails isNullOrEmpty, so the value falls back to "TH".
     */
    fun FlagReasonReturn.addressData(): AddressData {
        return AddressData(
            name = this.dst_name,
            phone = this.dst_phone?:"",
            phone2 = this.dst_home_phone,
            country_code = this.dst_country_code?.toString().let { if (it.isNullOrEmpty()) "TH" else it.toString() },
            province_code = this.dst_province_code,
            city_code = this.dst_city_code,
            district_code = this.dst_district_code,
            city_name = this.dst_city_name,
            detail_address = this.dst_detail_address,
            postal_code = this.dst_postal_code,
            province_name = this.dst_province_name,
            district_name = this.dst_district_name)
    }

    /**
     * Formats the previous address region in the same tab-separated shape as formatAddress, so
     * both sides of the change message line up.
     */
    private fun getRecommend(data: AddressData): String{
        return  (data.province_name +
                "\t" + data.city_name +
                "\t" + data.district_name +
                "\t" + data.postal_code)
    }

    /**
     * Checks run in a fixed order and stop at the first failure, showing one toast. The last check
     * needs mAddressTableItem to be set.
     */
    private fun validateAndSubmit(){
        hideSoftInput()
        val nameTemp = input_username.text
        if (TextUtils.isEmpty(nameTemp?.trim())){
            requireActivity().toast(R.string.nameInputHint)
            return
        }
        // At least one of the two phone fields must be filled after trimming.
        if (TextUtils.isEmpty(input_phone_number.text?.trim())&&TextUtils.isEmpty(inputOtherCell.text?.trim())){
            requireActivity().toast(R.string.phoneInputHint)
            return
        }
        if (!TextUtils.isEmpty(input_phone_number.text?.trim())){
            // A filled number shorter than 9 characters after trimming is rejected. For example,
            // "12345678" has 8 characters and fails, while "081234567" passes.
            if (input_phone_number.text!!.trim().length < 9){
                requireActivity().toast(R.string.numberError)
                return
            }
        }
        if (!TextUtils.isEmpty(inputOtherCell.text?.trim())){
            if (inputOtherCell.text!!.trim().length < 9){
                requireActivity().toast(R.string.cell2Error)
                return
            }
        }
        // A region must have been picked, because every code and name below is read from
        // mAddressTableItem with `!!`.
        if (mAddressTableItem == null){
            requireActivity().toast(R.string.provinceInputHint)
            return
        }
        val addressTxt = input_detialadress.text
        if (TextUtils.isEmpty(addressTxt?.trim())){
            requireActivity().toast(R.string.detailInputHint)
            return
        }
        val phone = input_phone_number.text
        val phone2 = inputOtherCell.text
        // The first phone falls back to the second field. phone2 is kept only when both fields are
        // filled. For example, an empty first field and "0812345678" give phone "0812345678" and
        // phone2 null.
        val aPhone = if (!TextUtils.isEmpty(phone?.trim())) phone.toString().trim() else phone2.toString().trim()
        var aPhone2: String? = if (!TextUtils.isEmpty(phone?.trim())&&!TextUtils.isEmpty(phone2?.trim())) phone2.toString().trim() else null
        // Zero-width space, non-joiner and joiner characters are removed so hidden characters do
        // not reach the submitted values.
        aPhone2 = aPhone2?.replace(Regex("\\u200B"),"")?.replace(Regex("\\u200C"),"")?.replace(Regex("\\u200D"),"")
        // Zero-width characters are stripped from the name, the main phone and the detail address
        // in the same way as phone2.
        val data = AddressData(
            name = nameTemp.toString().trim().replace(Regex("\\u200B"),"").replace(Regex("\\u200C"),"").replace(Regex("\\u200D"),""),
            phone = aPhone.replace(Regex("\\u200B"),"").replace(Regex("\\u200C"),"").replace(Regex("\\u200D"),""),
            phone2 = aPhone2,
            country_code = mAddressTableItem!!.country_code,
            province_code = mAddressTableItem!!.province_code,
            city_code = mAddressTableItem!!.city_code,
            district_code = mAddressTableItem!!.district_code,
            city_name = mAddressTableItem!!.city_name,
            detail_address = addressTxt.toString().trim().replace(Regex("\\u200B"),"").replace(Regex("\\u200C"),"").replace(Regex("\\u200D"),""),
            postal_code = mAddressTableItem!!.postal_code,
            province_name = mAddressTableItem!!.province_name,
            district_name = mAddressTableItem!!.district_name)
        val builder = StringBuilder()
        // Null and "" count as equal here, so a missing district code on both sides does not
        // report a change.
        if ((data.district_code?:"") != (preAddressData?.district_code?:"")){
            builder.append("" + getString(R.string.area_change_from) + "${preAddressData?.let { getRecommend(it) }} "
                + getString(R.string.change_to) + " " + "${mAddressTableItem?.let { formatAddress(it) }}"+"\n")
        }
        // Name, phone and detail address are compared directly, so a null previous value against
        // typed text counts as a change.
        if (data.name != preAddressData?.name){
            builder.append(getString(R.string.dst_name_change_from) + "${preAddressData?.name} "
                + getString(R.string.change_to) + " " + "${data.name}"+"\n")
        }
        if (data.phone != preAddressData?.phone){
            builder.append(getString(R.string.dst_phone_change_from) + "${preAddressData?.phone} "
                + getString(R.string.change_to) + " " + "${data.phone}"+"\n")
        }
        if ((data.phone2?:"") != (preAddressData?.phone2?:"")){
            builder.append(getString(R.string.dst_phone2_change_from) + "${preAddressData?.phone2?:""} "
                + getString(R.string.change_to) + " " + "${data.phone2?:""}"+"\n")
        }
        if (data.detail_address != preAddressData?.detail_address){
            builder.append(getString(R.string.detail_address_change_from) + "${preAddressData?.detail_address} "
                + getString(R.string.change_to) + " " + "${data.detail_address}"+"\n")
        }
        // If any field changed, the summary needs confirming first. Cancel only closes the dialog,
        // and the button stays enabled. With no changes, the data is submitted at once.
        if (builder.isNotEmpty()){
            requireActivity().alert {
                message = builder.toString()
                positiveButton(getString(com.velmebex.express.update.R.string.confirm)) {
                    onResult(data)
                }
                negativeButton(getString(com.velmebex.express.update.R.string.cancel)) {}
            }.show()
        }else{
            onResult(data)
        }
    }
}
