/*
 * Looks up a parcel by number and shows its sender, receiver, fee rows and route list, and lets
 * the courier print its order. A scanned number or one passed in the arguments goes through
 * getParcelInfo, which fetches the parcel, keeps it in printOrder.tag and binds the views. mPno
 * works as a busy flag: it holds the number while a request runs and is cleared in finally, so
 * scans that arrive during a query are dropped. The print button reads the tag back. When a
 * replacement order is needed, it opens a change-address screen for a result, and RESULT_OK
 * reloads the same parcel.
 */
package com.velmebex.express.bigbar.courier

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.bigbar.adapter.ParcelRouteAdapter
import com.velmebex.express.bigbar.keeper.ScanChangeAddressFragment
import com.velmebex.express.courier.R
import com.velmebex.express.driveout.BaseScanFragment
import com.velmebex.express.input.data.InputData
import com.velmebex.express.main.CourierShellActivity
import com.velmebex.express.parcel.ParcelService
import com.velmebex.express.print.PrintRepeatTipsImpl
import com.velmebex.express.task.data.ParcelData
import com.velmebex.express.util.ParcelTextFormatter
import com.velmebex.widget.dialog.LoadingDialog
import kotlinx.android.synthetic.main.fragment_search_parcel.*
import org.jetbrains.anko.alert
import org.jetbrains.anko.internals.AnkoInternals
import retrofit2.Retrofit

open class SearchParcelFragment : BaseScanFragment() {
    override fun getLayoutRes(): Int {
        return R.layout.fragment_search_parcel
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Drops the scan entirely while mPno is non-empty, so a second scan during a lookup is not
     * queued. mInputData is only read when print is clicked, so setting it after the lookup starts
     * does not affect the request.
     */
    override fun scanResult(result: String, isFromScanner: Boolean, inputData: InputData?) {
        // a query is still running
        if (mPno.isNotEmpty()) {
            return
        }
        getParcelInfo(result, isFromScanner, inputData)

        mInputData = inputData
        mInputData?.from_scanner = isFromScanner
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(view, savedInstanceState)
        // Listeners and the route adapter are set up first, because a finished lookup casts
        // routeRecyclerView.adapter to ParcelRouteAdapter.
        initListener()
        val parcelNo = arguments?.getString(ARG_PARCEL_NO)
        if (parcelNo != null) {
            // A number from the arguments is sent with isFromScan left at its default of true.
            getParcelInfo(parcelNo, inputData = null)
        }
    }

    private fun initListener() {
        // isEnabled on baseInfoView and routeRecyclerView serves as the expanded flag. Each click
        // flips it and sets visibility and the arrow icon to match.
        baseInfoView.isEnabled = false
        routeRecyclerView.adapter = ParcelRouteAdapter()
        routeRecyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        baseInfoText.setOnClickListener {
            baseInfoView.isEnabled = !baseInfoView.isEnabled
            baseInfoView.visibility = if (baseInfoView.isEnabled) View.VISIBLE else View.GONE
            baseInfoText.ivRight.setImageResource(
                    if (baseInfoView.isEnabled) R.drawable.down else com.velmebex.express.update.R.drawable.right)
        }
        logisticsView.setOnClickListener {
            routeRecyclerView.isEnabled = !routeRecyclerView.isEnabled
            routeRecyclerView.visibility = if (routeRecyclerView.isEnabled) View.VISIBLE else View.GONE
            logisticsView.ivRight.setImageResource(
                    if (routeRecyclerView.isEnabled) R.drawable.down else com.velmebex.express.update.R.drawable.right)
        }
        printOrder.setOnClickListener {
            // The tag is set only after a successful lookup, so a click before any parcel is
            // loaded does nothing.
            val parcelData = printOrder.tag as? ParcelData ?: return@setOnClickListener

            // The field is a nullable Boolean. Only true shows the dialog; null or false goes
            // straight to printing.
            if (parcelData.replacement_enabled == true) {
                requireActivity().alert {
                    message = getString(R.string.parcel_needs_replace_order)
                    positiveButton(getString(com.velmebex.express.update.R.string.confirm)) {
                        // Hosts ScanChangeAddressFragment inside CourierShellActivity by its
                        // canonical class name. The result comes back through onActivityResult
                        // with REQUEST_CODE.
                        startActivityForResult(AnkoInternals.createIntent(requireActivity(), CourierShellActivity::class.java,
                                arrayOf("fragment_class_name" to ScanChangeAddressFragment::class.java.canonicalName)),
                                REQUEST_CODE)
                    }
                    negativeButton(getString(com.velmebex.express.update.R.string.cancel)) {

                    }
                }.show()
                return@setOnClickListener
            }

            mPrintAction = PrintRepeatTipsImpl(this, parcelData, mInputData)
            // The print coroutine is tied to the fragment's lifecycle and suspends while it is
            // below CREATED.
            lifecycleScope.launchWhenCreated {
                mPrintAction?.printWrapper()
            }
        }
    }

    private fun bindParcelData(data: ParcelData) {
        // These rows are always hidden, even though their text is still filled in below.
        typeView.visibility = View.GONE
        codNumber.visibility = View.GONE
        codFee.visibility = View.GONE
        _insurance_price.visibility = View.GONE
        _insurance_declare.visibility = View.GONE

        // A district is followed by a space only when it is non-null. For example, district A,
        // city B and province C give "A B C", while a null district gives "B C".
        senderInfo.text =
            "${getString(R.string.sender)}  ${data.src_name}  ${data.src_phone}\n${data.src_detail_address}\n${data.src_district_name?.plus(" ") ?: ""}${data.src_city_name} ${data.src_province_name}"
        receiverInfo.text =
            "${getString(R.string.collect_)}  ${data.dst_name}  ${data.dst_phone}\n${data.dst_detail_address}\n${data.dst_district_name?.plus(" ") ?: ""}${data.dst_city_name} ${data.dst_province_name}"

        materialView.tvMiddle.text = if (data.material_category_text != null) "${data.material_category_text}" else ""
        materialFeeView.tvMiddle.text = "${ParcelTextFormatter.getMoneyText(data.material_amount)}"

        _product_type.tvMiddle.text = data.express_category_text

        typeView.tvMiddle.text = "${data.article_category_text}"

        weightView.tvMiddle.text = "${ParcelTextFormatter.getWeightText(data.exhibition_weight)}  KG"

        valueView.tvMiddle.text = "${data.insure_declare_value_text}"
        valueFee.tvMiddle.text = "${data.insure_amount_text}"

        codNumber.tvMiddle.text = "${ParcelTextFormatter.getMoneyText(data.cod_amount)}"
        codFee.tvMiddle.text = "${ParcelTextFormatter.getMoneyText(data.cod_poundage_amount)}"

        // A positive deduction such as 5 is shown as "-" plus the formatted amount in color_ff00.
        // Zero or a negative value shows "0.00" in color_3130.
        discountDeduction.tvMiddle.text = if (data.coupon_deduction_amount > 0) {
            "-${ParcelTextFormatter.getMoneyText(data.coupon_deduction_amount)}"
        } else "0.00"
        discountDeduction.tvMiddle.setTextColor(resources.getColor(
            if (data.coupon_deduction_amount > 0) com.velmebex.express.update.R.color.color_ff00
            else com.velmebex.express.update.R.color.color_3130
        ))

        parcelNumber.tvMiddle.text = "${ParcelTextFormatter.getMoneyText(data.parcel_amount_before)}"
        totalPrice.tvMiddle.text = "${ParcelTextFormatter.getMoneyText(data.store_total_amount)}"

        _insurance_declare.tvMiddle.text = "${ParcelTextFormatter.getMoneyText(data.insure_declare_value)}"
        _insurance_price.tvMiddle.text = "${ParcelTextFormatter.getMoneyText(data.insure_amount)}"

        payType.tvMiddle.text = "${data.settlement_category_text}"

        // When freight insurance is off, this row's text is cleared.
        if (data.freight_insure_enabled) {
            freightInsure.tvMiddle.text = ParcelTextFormatter.getMoneyText(data.freight_insure_amount)
        } else {
            freightInsure.tvMiddle.text = ""
        }
    }

    var mInputData: InputData? = null

    /**
     * The loading dialog is shown before the coroutine starts and dismissed in finally, so it
     * closes even when the request throws. The exception itself still propagates.
     */
    protected fun getParcelInfo(parcelPno: String, isFromScan: Boolean = true, inputData: InputData?) {
        hideSoftInput()
        mPno = parcelPno
        val mLoadingDialog = LoadingDialog(_mActivity)
        mLoadingDialog.show()
        lifecycleScope.launchWhenCreated {
            try {
                // A new Retrofit service is built for each lookup, on the shared OkHttp client and
                // the base URL from fetchCallUrl.
                val parcelResponse = Retrofit.Builder()
                        .client(OKHttpWrapper.getClientInstance())
                        .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                        .baseUrl(fetchCallUrl())
                        .build()
                        .create(ParcelService::class.java)
                        .getParcelInfoV0(parcelPno, isFromScan)
                        .awaitFlashResponse()
                // A null response or data leaves the screen unchanged. The printOrder check skips
                // binding when the synthetic view lookup returns null, which happens after the
                // view is gone.
                parcelResponse?.data?.let { parcelInfo ->
                    printOrder?.let {
                        // The tag is the single holder of the current parcel, read by both the
                        // print click and the reload after an address change.
                        printOrder.tag = parcelInfo.parcel_info
                        baseInfoText.ivRight.setImageResource(com.velmebex.express.update.R.drawable.right)
                        printOrder.isEnabled = parcelInfo.print
                        baseInfoText.tvMiddle.text = parcelInfo.parcel_info.pno_display
                        clContent.visibility = View.VISIBLE
                        // After each load, base info starts collapsed and the route list expanded,
                        // in step with the arrow icons set here.
                        baseInfoView.isEnabled = false
                        baseInfoView.visibility = View.GONE
                        logisticsView.ivRight.setImageResource(R.drawable.down)
                        routeRecyclerView.isEnabled = true
                        routeRecyclerView.visibility = View.VISIBLE
                        bindParcelData(parcelInfo.parcel_info)
                        (routeRecyclerView.adapter as ParcelRouteAdapter).updateData(parcelInfo.parcel_routes)
                    }
                }
            } finally {
                // Clearing the busy flag here lets new scans through, whether the request
                // succeeded or failed.
                mPno = ""
                mLoadingDialog.dismiss()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // Reloads the parcel that was shown before the address change, using the pno stored in
            // the tag. mInputData keeps its last value.
            val pno = (printOrder.tag as? ParcelData)?.pno
            pno?.let { getParcelInfo(it, inputData = null) }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Holds the number being queried. An empty value means no request is running.
     */
    var mPno: String = ""

    companion object {
        const val REQUEST_CODE_ALT = 121
        /**
         * Request code used when opening the change-address screen, and checked on its result.
         */
        const val REQUEST_CODE = 100
        /**
         * Argument key for a parcel number to look up as soon as the view is ready.
         */
        const val ARG_PARCEL_NO = "parcel_no"
    }
}
