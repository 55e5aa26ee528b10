/*
 * Shows the details of one collected parcel in a pickup task and lets the courier print it, scan
 * more parcels or cancel it. onViewPrepared reads a ParcelData from the arguments and fills the
 * shared pickup layout in a read-only mode. It also stores the parcel's pno and settlement
 * category in fields. The cancel path reads those fields: checkCancelEnable fetches reject data
 * and opens CancelParcelFragment inside ShellActivity. On an OK result, onActivityResult removes
 * the parcel from the host PickupActivity's mTypeFivePickDetail, copies the returned totals into
 * it and closes this screen. The cancel flow only has a real pno once the arguments hold a
 * ParcelData.
 */
package com.velmebex.express.pickup.type5.pickup

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.core.activity.ShellActivity
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.courier.R
import com.velmebex.express.freight.InsuranceLayout
import com.velmebex.express.parcel.data.CancelReturnData
import com.velmebex.express.pickup.CancelParcelFragment
import com.velmebex.express.pickup.PickupActivity
import com.velmebex.express.print.PrintActionImpl
import com.velmebex.express.print.PrintBaseFragment
import com.velmebex.express.task.TaskService
import com.velmebex.express.task.data.ParcelData
import com.velmebex.express.task.data.WeightData
import com.velmebex.express.util.ParcelTextFormatter
import com.velmebex.widget.contacts.ContactsView
import com.velmebex.widget.dialog.LoadingDialog
import com.velmebex.widget.tabview.TabView
import com.velmebex.widget.titlebar.TitleBar
import org.jetbrains.anko.internals.AnkoInternals
import retrofit2.Retrofit

/**
 * Detail screen built on PrintBaseFragment, whose inherited mPrintAction is replaced on each print
 * tap.
 */
class TypeFiveParcelDetailFragment : PrintBaseFragment() {

    companion object {
        /**
         * Argument key whose value must be a Serializable ParcelData; any other type leaves the
         * screen unfilled.
         */
        const val ARG_PARCEL_INFO = "parcelInfo"
        /**
         * Request code handed to startForResult when opening the scan screen.
         */
        const val REQUEST_CODE_SCAN = 12
    }

    var mParcelData: ParcelData? = null
    /**
     * Pno of the shown parcel, empty until the arguments are parsed; checkCancelEnable sends it to
     * the reject-data request.
     */
    var mPno: String = ""
    /**
     * Settlement category copied from the parcel; 2 skips the fee summary and keeps rejectData out
     * of the cancel screen's params.
     */
    var settlementCategory: Int = 0

    override fun getLayoutRes(): Int = R.layout.fragment_type_five_pickup

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        // The pickup layout is reused in detail mode: submit, photo hint and parcel list are
        // hidden and the print row is shown.
        requireView().findViewById<TitleBar>(R.id.titleBar).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.submitPickup).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.takePhotoHint).visibility = View.GONE
        requireView().findViewById<RecyclerView>(R.id.parcelInfRecyclerView).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.operatePrint).visibility = View.VISIBLE

        // If the host is not a PickupActivity or has no detail, state is null, so the continue
        // button stays visible; only state 2 hides it.
        val pickdetail = (_mActivity as? PickupActivity)?.mTypeFivePickDetail
        if (pickdetail?.state == 2) {
            requireView().findViewById<TextView>(R.id.continuePickup).visibility = View.GONE
        }

        requireView().findViewById<TitleBar>(R.id.titleBar).back.setOnClickListener {
            _mActivity.onBackPressed()
        }
        // The lambda reads mPno when tapped, not when registered, so it sees the value set further
        // down.
        requireView().findViewById<TitleBar>(R.id.titleBar).tvRight.setOnClickListener {
            checkCancelEnable(mPno)
        }
        requireView().findViewById<TextView>(R.id.continuePickup).setOnClickListener {
            startForResult(TypeFiveScanFragment(), REQUEST_CODE_SCAN)
        }
        // Nothing below runs when the argument is missing or not a ParcelData, so views keep their
        // layout defaults and tvRight stays hidden.
        arguments?.getSerializable(ARG_PARCEL_INFO)?.let {
            if (it is ParcelData) {
                mParcelData = it
                // Each tap builds a new PrintActionImpl for the current parcel, and the print
                // coroutine waits until the lifecycle is at least CREATED.
                requireView().findViewById<TextView>(R.id.printParcel).setOnClickListener {
                    mPrintAction = PrintActionImpl(
                            this,
                            mParcelData!!
                    )
                    lifecycleScope.launchWhenCreated {
                        mPrintAction?.printWrapper()
                    }
                }
                val parcel = it
                requireView().findViewById<TitleBar>(R.id.titleBar).tvRight.visibility = View.VISIBLE

                requireView().findViewById<ContactsView>(R.id.sendAddress).updateViews(
                        parcel.src_name, parcel.src_phone, parcel.src_detail_address,
                        ParcelTextFormatter.getStandThreeAddress(parcel.src_province_name, parcel.src_city_name, parcel.src_district_name)
                )

                // Recipient phones are joined with a comma when a home phone exists: dst_phone
                // "081" and dst_home_phone "02" give "081,02". A null or empty home phone gives
                // just "081".
                requireView().findViewById<ContactsView>(R.id.collectAddress).updateViews(
                        parcel.dst_name, if (parcel.dst_home_phone.isNullOrEmpty()) parcel.dst_phone else (parcel.dst_phone + "," + parcel.dst_home_phone), parcel.dst_detail_address,
                        ParcelTextFormatter.getStandThreeAddress(parcel.dst_province_name, parcel.dst_city_name, parcel.dst_district_name)
                )


                requireView().findViewById<TabView>(R.id.typeChoose).tvMiddle.text = parcel.article_category_text

                requireView().findViewById<TabView>(R.id.labelNumber).tvMiddle.text = parcel.out_trade_no

                // The COD row is shown only when COD is enabled and its amount is above zero;
                // otherwise it keeps its layout visibility.
                if (parcel.cod_enabled) {
                    if (parcel.cod_amount > 0) {
                        requireView().findViewById<TabView>(R.id.codInput).visibility = View.VISIBLE

                        requireView().findViewById<TabView>(R.id.codInput).tvMiddle.text = ParcelTextFormatter.getMoneyText(parcel.cod_amount)
                    }
                }
                requireView().findViewById<TabView>(R.id.weightChoose).tvMiddle.text = ParcelTextFormatter.getWeightAndSize(
                        WeightData(parcel.weight, parcel.height, parcel.width, parcel.length)
                )

                this.mPno = parcel.pno

                this.settlementCategory = parcel.settlement_category

                // Every line of the fee summary is an HTML fragment that is empty when it does not
                // apply. Only freight and total always appear. The remote-area hint prints
                // upcountry_amount / 100 followed by the unit string instead of going through
                // getMoneyText. For category 2 the whole block is skipped and feeView keeps its
                // layout text.
                if(parcel.settlement_category!=2){

                    //运费
                    val goodsFee = getString(R.string.freight) + "&nbsp" + "<font color='#Fe0000'>" +
                            ParcelTextFormatter.getMoneyText(parcel.parcel_amount_before) + "</font>" + "<br>"
                    //偏远地区费
                    val upFee = if (parcel.upcountry && parcel.upcountry_amount > 0) {
                        "<font color='#c5c5c5'>" +
                                "*" + _mActivity.getString(R.string.remoteAreaHint) + (parcel.upcountry_amount / 100) +
                                " " + getString(R.string.th_unit) + "</font><br>"
                    } else {
                        ""
                    }


                    //材料费
                    val materFee = if (parcel.material_amount > 0) {
                        "${getString(R.string.material_fee)}&nbsp" + "<font color='#Fe0000'>" +
                                ParcelTextFormatter.getMoneyText(parcel.material_amount) + "</font><br>"
                    } else {
                        ""
                    }

                    //COD 手续费
                    val codFee = if (parcel.cod_enabled) "${getString(R.string.codFee)}(exc.vat)&nbsp" + "<font color='#Fe0000'>" +
                            ParcelTextFormatter.getMoneyText(parcel.cod_poundage_amount) + "</font><br>" else {
                        ""
                    }


                    //保价费
                    val valueAdd = if (parcel.insured) {
                        "${getString(R.string.value_insurance_feeincluding_vat_)}&nbsp" + "<font color='#Fe0000'>" +
                                ParcelTextFormatter.getMoneyText(parcel.insure_amount) + "</font><br>"
                    } else {
                        ""
                    }

                    //折扣券抵扣
                    val actual_upcountry = if(parcel.coupon_deduction_amount > 0 ) {
                        "${getString(R.string.discountDeduction)}&nbsp<font color='#Fe0000'>" +
                                "-${ParcelTextFormatter.getMoneyText(parcel.coupon_deduction_amount)}</font><br>\n" +
                                "<font color='#c5c5c5'>" +
                                _mActivity.getString(R.string.discountRange) + "</font><br>"
                    }else {
                        ""
                    }

                    //运费险
                    val freight_insure_amount = if(parcel.freight_insure_enabled){
                        "${getString(R.string.freightInsure)}(exc.vat)&nbsp<font color='#Fe0000'>" +
                                ParcelTextFormatter.getMoneyText(parcel.freight_insure_amount) + "</font><br>"
                    }else{
                        ""
                    }

                    //实际费用
                    val total = "${getString(R.string.totoal)}${if (parcel.cod_enabled) "exc.vat" else ""}&nbsp<font color='#Fe0000'>" +
                            ParcelTextFormatter.getMoneyText(parcel.store_total_amount) + "</font>"

                    // The join order differs from the declaration order: COD fee comes before
                    // material fee, and the coupon lines come last before the total. Every
                    // fragment but the total ends in a line break, so the total is always the last
                    // line.
                    val textValue = goodsFee + upFee + codFee + materFee + valueAdd+freight_insure_amount+actual_upcountry+ total
                    val feeView = requireView().findViewById<TextView>(R.id.feeView)
                    // fromHtml turns the font colours and br tags into styled text with line
                    // breaks.
                    feeView.text = Html.fromHtml(textValue)

                }


                requireView().findViewById<TabView>(R.id.parcelNumber).tvMiddle.text = parcel.pno

                // The material row keeps its layout text when the parcel has no material category
                // text.
                if (!parcel.material_category_text.isNullOrEmpty()) {
                    requireView().findViewById<TabView>(R.id.materialChoose).tvMiddle.text = parcel.material_category_text
                }
                if (parcel.insured) {
                    // The insurance layout gets both the premium and the declared value.
                    requireView().findViewById<InsuranceLayout>(R.id._insurance_layout).displayValue(parcel.insure_amount, parcel.insure_declare_value)
                }


            }
        }
    }

    /**
     * Asks the server whether the parcel can be cancelled and opens the cancel screen when it can.
     * A Retrofit service is built on every call from the shared OkHttp client and the URL from
     * fetchCallUrl. The loading dialog ignores outside touches so the request cannot be dismissed
     * by accident.
     */
    private fun checkCancelEnable(pno: String) {
        val loading = LoadingDialog(_mActivity)
        loading.setCanceledOnTouchOutside(false)
        loading.show()
        lifecycleScope.launchWhenCreated {
            val result = Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build()
                    .create(TaskService::class.java)
                    .getRejectData(pno)
                    .awaitFlashResponse()
            // The dialog is dismissed before the result is checked, so it also closes when nothing
            // opens.
            loading.dismiss()
            // The cancel screen opens only for code 1 with non-null data; a null result or any
            // other code ends the flow silently.
            result?.takeIf { it.code == 1 }?.data?.let { rejectData ->
                val params = Bundle()
                // The order id is always passed, but rejectData only when settlement category is
                // not 2.
                if(settlementCategory!=2) params.putSerializable("rejectData",rejectData)
                params.putString("orderId",pno)
                // Request code 101 is the one onActivityResult matches to apply the cancellation.
                startActivityForResult(
                        AnkoInternals.createIntent(
                                requireActivity(),
                                ShellActivity::class.java,
                                arrayOf(
                                        "fragment_class_name" to CancelParcelFragment::class.java.canonicalName,
                                        "params" to params
                                )
                        ),
                        101
                )
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result from the cancel screen changes state; cancelling out of it leaves
        // everything as it was.
        if (requestCode == 101) {
            if (resultCode == Activity.RESULT_OK) {
                // The position argument is reported to the caller so it can update its list.
                // getInt returns 0 when the key is absent, while arguments itself must be
                // non-null.
                setFragmentResult(Activity.RESULT_OK, bundleOf("position" to this.arguments!!.getInt("position")))
                val taskInfo = data?.getSerializableExtra("taskInfo") as? CancelReturnData
                (this._mActivity as? PickupActivity)?.run {
                    mTypeFivePickDetail?.run {
                        // Removes the entry at the same index the caller passed in, so the host
                        // list must still match that index; the count is then lowered by one to
                        // stay in step.
                        collected_parcels.removeAt(this@TypeFiveParcelDetailFragment.arguments!!.getInt("position"))
                        collected_parcel_number--
                        taskInfo?.also {
                            // Server totals replace the local ones only when the cancel screen
                            // returned a CancelReturnData; otherwise the old totals stay.
                            deducted_total_amount = it.deducted_total_amount
                            receivable_amount = it.receivable_amount
                            deductions_amount = it.deductions_amount
                            total_weight = it.total_weight
                            total_amount = it.total_amount
                            coupon_use_amount = it.coupon_use_amount
                            vat_cod_poundage_amount = it.vat_cod_poundage_amount
                        }
                    }
                }
                // Closes this detail screen once the host data reflects the cancellation.
                _mActivity.onBackPressed()
            }
        }
    }


}
