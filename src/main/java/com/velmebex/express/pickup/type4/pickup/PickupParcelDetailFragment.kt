/*
 * Shows a read-only detail view of one collected parcel by reusing the pickup layout with its
 * submit controls hidden. Contacts, weight, fees, insurance and COD are filled from a ParcelData
 * passed in the arguments under PARCEL_INFO_KEY. checkCancelEnable fetches reject data for a
 * parcel number and opens CancelParcelFragment inside ShellActivity with request code 101. When
 * that screen returns RESULT_OK, onActivityResult removes the parcel at the "position" argument
 * from the host PickupActivity's mTypeFourPickDetail, updates its totals, reports the position
 * back and leaves the screen. That path needs "position" in the arguments, since they are read
 * with !!.
 */
package com.velmebex.express.pickup.type4.pickup

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.core.activity.ShellActivity
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.ResponseData
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.courier.R
import com.velmebex.express.freight.InsuranceLayout
import com.velmebex.express.parcel.data.CancelReturnData
import com.velmebex.express.pickup.CancelParcelFragment
import com.velmebex.express.pickup.PickupActivity
import com.velmebex.express.task.TaskService
import com.velmebex.express.task.data.ParcelData
import com.velmebex.express.task.data.RejectAmountData
import com.velmebex.express.task.data.WeightData
import com.velmebex.express.util.ParcelTextFormatter
import com.velmebex.widget.contacts.ContactsView
import com.velmebex.widget.dialog.LoadingDialog
import com.velmebex.widget.tabview.TabView
import com.velmebex.widget.titlebar.TitleBar
import org.jetbrains.anko.internals.AnkoInternals
import retrofit2.Call
import retrofit2.Retrofit

class PickupParcelDetailFragment : LoggingFragment() {

    /**
     * Set from parcelData.pno in onViewPrepared; stays empty if the arguments carry no ParcelData.
     */
    var mPno: String = ""
    /**
     * Copied from parcelData.settlement_category in onViewPrepared; checkCancelEnable reads it to
     * decide whether rejectData goes into the cancel arguments.
     */
    var settlementCategory = 0

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 101 is the request code checkCancelEnable uses when it starts the cancel screen, so only
        // a confirmed cancel from there reaches this branch.
        if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            val bundle = Bundle()
            bundle.putInt("position", arguments!!.getInt("position"))
            // The result bundle repeats the same position so the caller can drop the matching row;
            // it is set before onBackPressed pops this fragment.
            setFragmentResult(Activity.RESULT_OK, bundle)

            val cancelReturnData: CancelReturnData? = data?.getSerializableExtra("taskInfo") as? CancelReturnData
            (_mActivity as? PickupActivity)?.run {
                val pickDetail = this.mTypeFourPickDetail
                pickDetail?.run {
                    // Removes by index from the detail shared through the activity, so position
                    // must still match the list; e.g. removing position 2 of 5 parcels leaves 4,
                    // and collected_parcel_number drops by one.
                    collected_parcels.removeAt(arguments!!.getInt("position"))
                    collected_parcel_number -= 1
                    // Totals are overwritten only when the returned intent carried a
                    // CancelReturnData; otherwise the old amounts stay while the parcel is still
                    // removed.
                    if (cancelReturnData != null) {
                        deducted_total_amount = cancelReturnData.deducted_total_amount
                        receivable_amount = cancelReturnData.receivable_amount
                        deductions_amount = cancelReturnData.deductions_amount
                        total_weight = cancelReturnData.total_weight
                        total_amount = cancelReturnData.total_amount
                        coupon_use_amount = cancelReturnData.coupon_use_amount
                        vat_cod_poundage_amount = cancelReturnData.vat_cod_poundage_amount
                    }
                }
            }
            _mActivity.onBackPressed()
        }
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        // The pickup layout is reused, so the submit button, photo hint and parcel list are hidden
        // and the title bar is shown.
        requireView().findViewById<TitleBar>(R.id.titleBar).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.submitPickup).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.takePhotoHint).visibility = View.GONE
        requireView().findViewById<RecyclerView>(R.id.parcelInfRecyclerView).visibility = View.GONE

        requireView().findViewById<TitleBar>(R.id.titleBar).back.setOnClickListener {
            _mActivity.onBackPressed()
        }
        // The right-hand title action is hidden, leaving back as the only title bar control.
        requireView().findViewById<TitleBar>(R.id.titleBar).tvRight.visibility = View.GONE

        // Nothing below runs unless the argument is a ParcelData, so a missing or different value
        // leaves the views as inflated.
        val parcelData = arguments?.getSerializable(PARCEL_INFO_KEY)
        if (parcelData is ParcelData) {
            requireView().findViewById<ContactsView>(R.id.sendAddress).updateViews(
                parcelData.src_name,
                parcelData.src_phone,
                parcelData.src_detail_address,
                ParcelTextFormatter.getStandThreeAddress(parcelData.src_province_name,
                        parcelData.src_city_name, parcelData.src_district_name)
            )
            // When a home phone exists both numbers are joined with a comma, e.g. 0812 and 0221
            // show as "0812,0221".
            requireView().findViewById<ContactsView>(R.id.collectAddress).updateViews(
                parcelData.dst_name,
                if (parcelData.dst_home_phone.isNullOrEmpty()) parcelData.dst_phone
                else parcelData.dst_phone + "," + parcelData.dst_home_phone,
                parcelData.dst_detail_address,
                ParcelTextFormatter.getStandThreeAddress(parcelData.dst_province_name,
                        parcelData.dst_city_name, parcelData.dst_district_name)
            )
            requireView().findViewById<TabView>(R.id.typeChoose).tvMiddle.text = parcelData.article_category_text
            requireView().findViewById<TabView>(R.id.labelNumber).tvMiddle.text = parcelData.pno
            requireView().findViewById<TabView>(R.id.weightChoose).tvMiddle.text =
                    ParcelTextFormatter.getWeightAndSize(
                            WeightData(parcelData.weight, parcelData.height,
                                    parcelData.width, parcelData.length))
            mPno = parcelData.pno
            settlementCategory = parcelData.settlement_category
            // The fee breakdown is built only when settlement_category is not 2; otherwise feeView
            // keeps its layout text.
            if (parcelData.settlement_category != 2) {
                val freight = getString(R.string.freight) + "&nbsp<font color='#Fe0000'>" +
                        ParcelTextFormatter.getMoneyText(parcelData.parcel_amount_before) +
                        "</font><br>"
                var upcountryText: String = ""
                // upcountry_amount is divided by 100 with integer division, so 2550 shows as 25
                // followed by the unit string.
                if (parcelData.upcountry && parcelData.upcountry_amount > 0) {
                    upcountryText = "<font color='#c5c5c5'>*" + _mActivity.getString(R.string.remoteAreaHint) +
                            (parcelData.upcountry_amount / 100).toString() + " " + getString(R.string.th_unit) + "</font><br>"
                }
                var materialText: String = ""
                if (parcelData.material_amount > 0) {
                    materialText = getString(R.string.material_fee) + "&nbsp<font color='#Fe0000'>" +
                            ParcelTextFormatter.getMoneyText(parcelData.material_amount) +
                            "</font><br>"
                }
                var insuredText: String = ""
                if (parcelData.insured) {
                    insuredText = getString(R.string.value_insurance_feeincluding_vat_) + "&nbsp<font color='#Fe0000'>" +
                            ParcelTextFormatter.getMoneyText(parcelData.insure_amount) +
                            "</font><br>"
                }
                var codText: String = ""
                if (parcelData.cod_enabled) {
                    codText = getString(R.string.codFee) + "(exc.vat)&nbsp<font color='#Fe0000'>" +
                            ParcelTextFormatter.getMoneyText(parcelData.cod_poundage_amount) +
                            "</font><br>"
                }

                var freightInsureText: String = ""
                if (parcelData.freight_insure_enabled) {
                    freightInsureText = getString(R.string.freightInsure) + "(exc.vat)&nbsp<font color='#Fe0000'>" +
                            ParcelTextFormatter.getMoneyText(parcelData.freight_insure_amount) +
                            "</font><br>"
                }
                // The coupon line puts a minus sign before the amount and adds a grey range note
                // beneath it.
                var discountDeduction = ""
                if (parcelData.coupon_deduction_amount > 0) {
                    discountDeduction += getString(R.string.discountDeduction) + "&nbsp<font color='#Fe0000'>-" +
                            ParcelTextFormatter.getMoneyText(parcelData.coupon_deduction_amount) + "</font><br>\n" +
                            "<font color='#c5c5c5'>" +
                            _mActivity.getString(R.string.discountRange) + "</font><br>"
                }
                // The total label gains "exc.vat" only when COD is enabled, matching the COD fee
                // line.
                val total = getString(R.string.totoal) + (if (parcelData.cod_enabled) "exc.vat" else "") +
                        "&nbsp<font color='#Fe0000'>" +
                        ParcelTextFormatter.getMoneyText(parcelData.store_total_amount) + "</font>"
                // Each enabled line ends in <br> and disabled ones are empty strings, so
                // Html.fromHtml renders only the parts that apply, in this order, with the total
                // last.
                requireView().findViewById<TextView>(R.id.feeView).text =
                        Html.fromHtml(freight + upcountryText + codText + materialText + insuredText + freightInsureText + discountDeduction + total)
            }

            val insuranceLayout = requireView().findViewById<InsuranceLayout>(R.id._insurance_layout)
            // The insurance rate falls back to 0, and the category to null, when the host is not a
            // PickupActivity or has no profile_info.
            insuranceLayout.setParam(parcelData.insure_amount, parcelData.insure_declare_value,
                    (_mActivity as? PickupActivity)?.mTypeFourPickDetail?.profile_info?.insure_rate ?: 0,
                    (_mActivity as? PickupActivity)?.mTypeFourPickDetail?.profile_info?.insure_category)
            // Clears any click listener on the layout itself, leaving the insurance values for
            // display only.
            insuranceLayout.setOnClickListener(null)
            if (!parcelData.material_category_text.isNullOrEmpty()) {
                requireView().findViewById<TabView>(R.id.materialChoose).tvMiddle.text =
                        parcelData.material_category_text
            }
            if (parcelData.cod_enabled) {
                // cod_amount is shown divided by 100 with integer division, e.g. 15099 becomes
                // 150.
                requireView().findViewById<TabView>(R.id.codInout)?.tvMiddle?.text = (parcelData.cod_amount / 100).toString()
                requireView().findViewById<TabView>(R.id.codInout).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Shows a loading dialog that a touch outside cannot close, then requests reject data for pno
     * through a Retrofit TaskService built on the shared OkHttp client. The cancel screen opens
     * only when the response code is 1 and its data is non-null; any other result just dismisses
     * the dialog.
     */
    private fun checkCancelEnable(pno: String) {
            val loadingDialog = LoadingDialog(_mActivity)
                loadingDialog.setCanceledOnTouchOutside(false)
            loadingDialog.show()
            // The block starts once the lifecycle is at least CREATED and is cancelled along with
            // the lifecycle scope.
            lifecycleScope.launchWhenCreated {
                val rejectCall: Call<ResponseData<RejectAmountData>> = Retrofit.Builder()
                        .client(OKHttpWrapper.getClientInstance())
                        .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                        .baseUrl(fetchCallUrl())
                        .build()
                        .create(TaskService::class.java)
                        .getRejectData(pno)
                val result = rejectCall.awaitFlashResponse()
                // The dialog is dismissed before the result is checked, so it closes whether or
                // not the response is usable.
                loadingDialog.dismiss()
                if (result != null && result.code == 1) {
                    val mRejectData = result.data
                    if (mRejectData != null) {
                        val args = Bundle()
                        // The condition covers only the rejectData line; orderId is put in every
                        // case.
                        if (settlementCategory != 2)
                        args.putSerializable("rejectData", mRejectData)
                        args.putString("orderId", pno)
                        // The target fragment is named by its canonical class name and receives
                        // args as "params"; request code 101 is what onActivityResult checks.
                        startActivityForResult(
                                AnkoInternals.createIntent(requireActivity(), ShellActivity::class.java,
                                        arrayOf("fragment_class_name" to CancelParcelFragment::class.java.canonicalName,
                                                "params" to args)), 101)
                    }
                }
            }

    }

    companion object {
        /**
         * Argument key under which callers pass the ParcelData read in onViewPrepared.
         */
        const val PARCEL_INFO_KEY = "parcelInfo"
    }

    override fun getLayoutRes(): Int = R.layout.fragment_type_four_pickup

}
