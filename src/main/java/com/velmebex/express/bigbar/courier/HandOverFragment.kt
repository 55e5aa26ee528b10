/*
 * Runs the courier handover scanning screen. A scanned barcode is checked against the parcels
 * already listed and the one still in flight, then sent to the handover scan endpoint. A parcel
 * the server accepts is added to the top of a list shared with the adapter, and the time and count
 * fields are updated. Certain error codes open a dialog or a print flow that calls handOver again
 * on the same operation object with an extra flag set. Each call stores its arguments so
 * retryRequest can replay the last one. onViewPrepared must build mAdapter before any scan result
 * reaches the success path.
 */
package com.velmebex.express.bigbar.courier

import android.text.Html
import android.view.View
import android.widget.TextView
import android.widget.Toast
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.call.FlashErrorResponse
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.bigbar.ParcelDetailFragment
import com.velmebex.express.bigbar.adapter.CourierHandoverAdapter
import com.velmebex.express.configuration.ConfigurationReader
import com.velmebex.express.courier.R
import com.velmebex.express.driveout.BaseScanFragment
import com.velmebex.express.input.data.InputData
import com.velmebex.express.parcel.ParcelService
import com.velmebex.express.parcel.data.CourierHandover
import com.velmebex.express.parcel.data.OperateTimeNew
import com.velmebex.express.print.PrintChangeNotSkipImpl
import com.velmebex.express.scan_retry.HandOverRetryData
import com.velmebex.express.scan_retry.ScannerRetryInterface
import com.velmebex.express.task.data.ParcelData
import com.velmebex.express.util.DateTimeUtils
import com.velmebex.express.util.MiscUtils
import com.velmebex.widget.dialog.HintDialog
import kotlinx.android.synthetic.main.fragment_handover_scan.*
import retrofit2.Retrofit

/**
 * 快递员交件的扫码
 */
open class HandOverFragment : BaseScanFragment(), ScannerRetryInterface {

    /**
     * Arguments of the most recent handOver call; stays null until the first call, so retryRequest
     * does nothing before then.
     */
    private var handOverRetryData: HandOverRetryData? = null
    /**
     * Barcode of the request now running, or empty when none is; scanResult sets it and the
     * finally block in handOver clears it.
     */
    var pnoId: String = ""
    /**
     * Newest entry first; the adapter is built on this same list, so row positions index straight
     * into it.
     */
    val scanList = ArrayList<CourierHandover>()
    /**
     * Created in onViewPrepared; touching it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var mAdapter: CourierHandoverAdapter


    private fun initListener() {
        lv_handover.adapter = mAdapter

        //item点击查看包裹详情
        lv_handover.setOnItemClickListener { parent, view, position, id ->
            val resultFragment = ParcelDetailFragment()
            val bundle = Bundle()
            // The tapped row's pno goes to the detail screen under the key "pno".
            bundle.putSerializable("pno", scanList[position].pno)
            resultFragment.arguments = bundle
            start(resultFragment)
        }
    }

    /**
     * Reuses the stored OperateTimeNew instance, so any flags a dialog set on it are sent again.
     */
    override fun retryRequest() {
        handOverRetryData?.apply {
            handOver(
                orderId,
                operation,
                isFromScanner,
                inputData,
            )
        }
    }

    /**
     * 接收到条码
     * @param orderId
     */
    override fun scanResult(orderId: String, isFromScanner: Boolean, inputData: InputData?) {
        // Example: scanning "A" twice while its request runs rejects the second scan because pnoId
        // equals "A". After a success, "A" is rejected because it is in scanList. After a failure,
        // pnoId is cleared, so "A" can be scanned again.
        val isExist = scanList.any { it.pno == orderId }
        if (!isExist && orderId != pnoId) {
            pnoId = orderId
            handOver(
                orderId,
                isFromScanner = isFromScanner,
                inputData = inputData
            )
        } else {
            Toast.makeText(
                requireActivity(),
                orderId + resources.getString(
                    R.string.hint_aready_scan
                ),
                Toast.LENGTH_SHORT
            ).show()
            MiscUtils.playSound(R.raw.operate_fail)
        }
    }


    /**
     * 扫码点击
     */
    open fun handOver(
        orderId: String,
        operation: OperateTimeNew = OperateTimeNew(),
        isFromScanner: Boolean = true,
        inputData: InputData?,
    ) {
        // When inputData is null, these three fields are overwritten with null rather than left at
        // earlier values.
        operation.image_keys = inputData?.image_keys
        operation.parcel_scan_manual_import_category =
            inputData?.input_reason_category
        operation.illegal_bar_code = inputData?.illegal_bar_code
        // Saved before the request starts, so a retry can replay a call that failed.
        saveRequestParams(orderId, operation, isFromScanner, inputData)
        lifecycleScope.launchWhenCreated {
            try {
                // Builds a new Retrofit client on each call, using the base URL from fetchCallUrl.
                // With toastOnError false, error responses are handled only by the
                // FlashErrorResponse branch below.
                val pdaLogin =
                    Retrofit.Builder()
                        .client(OKHttpWrapper.getClientInstance())
                        .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                        .baseUrl(fetchCallUrl())
                        .build()
                        .create(ParcelService::class.java)
                        .handoverScan(
                            orderId, operation, isFromScanner,
                        ).awaitFlashResponse(toastOnError = false)
                // A null synthetic view means the layout is gone, so the result is dropped before
                // any view is touched.
                if (operate_time == null) {
                    return@launchWhenCreated
                }
                // Only code 1 counts as success; any other code leaves the list and the fields
                // unchanged.
                if (pdaLogin?.code == 1) {
                    pdaLogin.data?.run {
                        // Checked again because another request may have added the same pno while
                        // this one was waiting.
                        val isExist = scanList.any { it.pno == pno }
                        if (!isExist) {
                            scanList.add(0, this)
                            mAdapter.changeDatas(scanList)
                            operate_time.tvMiddle.text =
                                DateTimeUtils.getStandardDate(System.currentTimeMillis() / 1000)
                            // Shows the total of accepted parcels, which is the list size after
                            // the new entry is prepended.
                            handover_number.tvMiddle.text = "${scanList.size}"
                            ConfigurationReader.isDirty = true
                            if (this.speed_enabled) {
                                MiscUtils.playSound(R.raw.speed)
                            }
                        }
                    }
                }
            } catch (error: FlashErrorResponse) {
                if (operate_time == null) {
                    return@launchWhenCreated
                }
                // The three listed codes each open a follow-up step that can resubmit the same
                // order; every other code shows the server message in a long toast.
                when (error.errorResponse.code) {
                    101831 -> {
                        // Shows the server message as HTML. Cancel does nothing, and the right
                        // button resubmits with continue_de_enabled set.
                        val continueInventorHintDialog =
                            com.velmebex.widget.dialog.HintDialog(_mActivity)
                        val continueInventorHintView =
                            continueInventorHintDialog.hintView.findViewById<View>(com.velmebex.express.update.R.id.hint_message) as TextView
                        continueInventorHintView.text =
                            Html.fromHtml(error.errorResponse.message)
                        val leftBtn = getString(com.velmebex.express.update.R.string.cancel)
                        val rightBtn =
                            getString(R.string.today_dilivery)
                        continueInventorHintDialog.setButtonMessage(
                            leftBtn,
                            rightBtn
                        )
                        continueInventorHintDialog.setListener(object :
                            com.velmebex.widget.dialog.HintDialog.ButtonClickListener {
                            override fun leftClick() {
                                // doNothing
                            }

                            override fun rightClick() {
                                // The flag is set on the shared operation object, so it stays set
                                // for any later retryRequest.
                                operation.continue_de_enabled = true
                                handOver(orderId, operation, isFromScanner, inputData)
                            }
                        })
                        continueInventorHintDialog.show()
                    }
                    101801 -> {
                        // Kept in mMainAction's field so the base class can reach the print flow.
                        // afterPrint resubmits only when printing succeeded.
                        mPrintAction = object : PrintChangeNotSkipImpl(
                            this@HandOverFragment,
                            orderId,
                            error.errorResponse.message
                        ) {
                            override suspend fun afterPrint(
                                data: ParcelData,
                                isSuccess: Boolean
                            ) {
                                if (isSuccess) {
                                    handOver(orderId, operation, isFromScanner, inputData)
                                }
                            }
                        }
                        mPrintAction?.printWrapper()
                    }
                    110201 -> {
                        //签收异常提示
                        val hintDialog =
                            HintDialog(_mActivity)
                        // Only one button is used: confirm takes the left slot and the right slot
                        // gets an empty label.
                        hintDialog.hintCancelView()
                        val messageHintView =
                            hintDialog.hintView.findViewById<View>(com.velmebex.express.update.R.id.hint_message) as TextView
                        messageHintView.text =
                            Html.fromHtml("<font color='red'>" + "${hintDialog.context.getString(R.string.please_tell_customer_parcel_has_been_broken)}</font>," + hintDialog.context.getString(
                                R.string.please_transfer_account_in_24
                            ))
                        val titleTv =
                            hintDialog.hintView.findViewById<View>(com.velmebex.express.update.R.id._title) as TextView
                        titleTv.visibility = View.VISIBLE
                        // Looks up the same title view as above to put the warning drawable on top
                        // of its text.
                        val titleIconTv =
                            hintDialog.hintView.findViewById(com.velmebex.express.update.R.id._title) as TextView
                        titleIconTv.setCompoundDrawablesWithIntrinsicBounds(
                            0,
                            R.drawable.waring,
                            0,
                            0
                        )
                        hintDialog.setButtonMessage(
                            hintDialog.context.getString(com.velmebex.express.update.R.string.confirm), ""
                        )
                        hintDialog.setListener(object :
                            HintDialog.ButtonClickListener {
                            override fun leftClick() {
                                // Confirming resubmits the order with
                                // claims_continue_delivery_enabled set on the same operation.
                                operation.claims_continue_delivery_enabled = true
                                handOver(orderId, operation, isFromScanner, inputData)
                            }

                            override fun rightClick() {
                            }
                        })
                        hintDialog.show()
                    }
                    else -> {
                        Toast.makeText(
                            requireActivity(),
                            error.errorResponse.message,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
                // Plays for every handled code, including those that open a dialog or start
                // printing.
                MiscUtils.playSound(R.raw.operate_fail)
            } finally {
                // Compared before clearing so that an older request finishing cannot wipe the
                // marker of a newer scan. Example: if "B" is scanned while "A" is running, pnoId
                // stays "B" when "A" ends.
                if (pnoId == orderId) {
                    pnoId = ""
                }
            }
        }
    }


    open fun saveRequestParams(
        orderId: String,
        operation: OperateTimeNew = OperateTimeNew(),
        isFromScanner: Boolean = true,
        inputData: InputData?
    ) {
        // Overwrites the previous snapshot, so only the latest call can be retried.
        handOverRetryData = HandOverRetryData(orderId, operation, isFromScanner, inputData)
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_handover_scan
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(view, savedInstanceState)
        // Built after super.onViewPrepared, with the application context and the shared scanList.
        mAdapter = CourierHandoverAdapter(_mActivity.applicationContext, scanList)
        initListener()
    }

}
