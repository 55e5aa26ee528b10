/*
 * Handles scanning parcels for reserving to the warehouse. Each scanned number is checked against
 * the local list, and then its flag reason is fetched from the server. That reply either blocks
 * the parcel, opens ReserveReasonFragment to pick a reason, or reserves at once using the server's
 * marker category. A reason picked by the user comes back through onFragmentResult, which sets
 * markConfig and changeTime before reserveWarehouse sends them. pnoId marks a reserve request in
 * flight and rejects new scans until its finally block clears it, and successful rows are put at
 * the front of scanList and shown in lvReserve.
 */
package com.velmebex.express.bigbar.keeper

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.call.FlashErrorResponse
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.bigbar.ParcelDetailFragment
import com.velmebex.express.bigbar.adapter.ReserveReturnAdapter
import com.velmebex.express.configuration.data.ConfigItem
import com.velmebex.express.courier.R
import com.velmebex.express.driveout.BaseScanFragment
import com.velmebex.express.input.data.InputData
import com.velmebex.express.login.Login
import com.velmebex.express.parcel.ParcelService
import com.velmebex.express.parcel.data.DetainedBody
import com.velmebex.express.parcel.data.FlagReasonReturn
import com.velmebex.express.parcel.data.ReserveReturnData
import com.velmebex.express.print.PrintChangeSkipImpl
import com.velmebex.widget.dialog.LoadingDialog
import kotlinx.android.synthetic.main.fragment_reserve.*
import org.jetbrains.anko.alert
import retrofit2.Retrofit

class ReserveScanFragment : BaseScanFragment() {
    private var mPhoneNumber: String? = null

    companion object {
        /**
         * Passed to startForResultDontHideSelf and matched again in onFragmentResult to pick up
         * the chosen reason.
         */
        const val REQUEST_CODE_RESERVE_REASON = 1211
    }
    /**
     * Reason for the next reserve request; reserveWarehouse reads it with !!, so it must be set
     * before each call, and refreshScanList resets it to null.
     */
    private var markConfig:ConfigItem? = null
    /**
     * Requested time sent with the reserve; it is kept only when the reason id is 14 and is nulled
     * for every other reason.
     */
    private var changeTime:Long? = null
    private var adapter = ReserveReturnAdapter()
    private var mPendingPno: String? = null
    /**
     * Newest entry first; it feeds both the adapter and the duplicate checks.
     */
    val scanList = arrayListOf<ReserveReturnData>()
    override fun getLayoutRes(): Int = R.layout.fragment_reserve
    /**
     * Non-empty from the start of a reserve request until its finally block runs.
     */
    var pnoId:String = ""
    override fun scanResult(orderId: String, isFromScanner: Boolean, inputData: InputData?) {
        // A scan that arrives while a reserve is running is dropped with no message.
        if (pnoId.isNotEmpty()){
            return
        }
        synchronized(this) {

            val toastMsg = orderId + resources.getString(R.string.hint_aready_scan)
            var isRepeat: Boolean = false
            // Exact, case-sensitive match, while reserveWarehouse compares both sides in upper
            // case.
            scanList.forEach {
                if (orderId == it.pno) {
                    isRepeat = true
                }
            }
            if (isRepeat) {
                Toast.makeText(requireActivity(), toastMsg, Toast.LENGTH_SHORT).show()
            } else {
                //先查询原因
                getReserveReason(orderId, isFromScanner, inputData)
            }
        }

    }

    private fun showReserveReasonDialog(
        pno: String,
        isFromScanner: Boolean,
        inputData: InputData?,
        reasonReturn: FlagReasonReturn?
    ) {
        val fragment = ReserveReasonFragment()
        val bundle = Bundle()
        // mPhoneNumber holds the dst_phone set by getReserveReason just before this call.
        bundle.putString("phone", mPhoneNumber)
        bundle.putString("pno", pno)
        bundle.putSerializable("input_data",inputData)
        bundle.putString("task_id",pno)
        bundle.putBoolean("is_from_scanner", isFromScanner)
        bundle.putSerializable("reason_return",reasonReturn)
        fragment.arguments = bundle
        extraTransaction()
            .startForResultDontHideSelf(fragment, REQUEST_CODE_RESERVE_REASON)
    }

    private fun getReserveReason(
        pno: String,
        isFromScanner: Boolean,
        inputData: InputData?
    ) {
        //查询原因
        val loadingDialog = LoadingDialog(_mActivity)
        loadingDialog.setCancelable(false)
        loadingDialog.show()
        // The block suspends while the lifecycle is below CREATED, so the network call and the
        // dialog handling wait for the fragment.
        lifecycleScope.launchWhenCreated {
            val response = Retrofit.Builder()
                .client(OKHttpWrapper.getClientInstance())
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .baseUrl(fetchCallUrl())
                .build()
                .create(ParcelService::class.java)
                .getFlagReasonAll(pno,isFromScanner)
                .awaitFlashResponse()
            loadingDialog.dismiss()
            //处理原因可查询
            if (response != null) {
                // A null response, a code other than 1, or null data only dismisses the loading
                // dialog; type 4 goes to the else-if branch below.
                if (response.code == 1 && response.data != null && response.data?.type != 4) {
                    //是否开启unmarked
                    if (response.data!!.unmarked_enabled) {
                        // When unmarked_enabled is set the parcel is not reserved, and the alert's
                        // confirm button does nothing.
                        requireActivity().alert {
                            title = getString(R.string.this_parcel_canot_reserve)
                            message = getString(R.string.this_parcel_canot_reserve_tips)
                            positiveButton(
                                getString(
                                    com.velmebex.express.update.R.string.confirm
                                )
                            ) { }
                        }.show()
                    }else if (response.data!!.marker_category == null){
                        //为空去选择原因
                        mPhoneNumber = response.data?.dst_phone
                        markConfig = null
                        changeTime = null
                        showReserveReasonDialog(pno, isFromScanner,inputData,response.data)
                    }else{
                        //不为空直接保存存为warehouse
                        markConfig = ConfigItem(response.data!!.marker_category!!.toLong(),response.data!!.text!!)
                        changeTime = response.data!!.desired_at?.toLong()
                        // Example: category 14 with desired_at keeps that time, while category 3
                        // sends changeTime as null.
                        if (markConfig!!.id != 14L){
                            changeTime  = null
                        }
                        reserveWarehouse(pno, false, isFromScanner,inputData)
                    }
                } else if (response.code == 1 && response.data?.type == 4){
                    //已问题单的不可移除仓库
                    Toast.makeText(
                        requireActivity(),
                        getString(R.string.is_issue_parcel_not_reserve),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    private fun initListener() {
        lvReserve.adapter = adapter
        lvReserve.setOnItemClickListener { _, _, position, _ ->
            val fragment = ParcelDetailFragment()
            val bundle = Bundle()
            // Row positions match scanList because refreshScanList hands this same list to the
            // adapter.
            bundle.putSerializable("pno", scanList[position].pno)

            fragment.arguments = bundle
            start(fragment)
        }
    }

    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_RESERVE_REASON && resultCode == Activity.RESULT_OK) {
            val pno = data?.getString("pno")
            val markId = data?.getInt("markId",-1)
            val markText = data?.getString("markText")
            // Input data travels through the reason page and back, so it reaches reserveWarehouse
            // unchanged.
            var mCurrentInputData:InputData? = (data?.getSerializable("input_data")) as? InputData
            // Falls back to true when the key or the whole bundle is missing.
            val isFromScanner = data?.getBoolean("is_from_scanner", true) ?: true
            if (data != null) {
                pno?.let {
                    // getLong defaults to 0, so a missing modifyTime gives changeTime 0 rather
                    // than null.
                    changeTime = data.getLong("modifyTime",0L)
                    if (markId != null && markId!= -1 && markText!= null && markText.isNotEmpty()){
                        // Example: markId 70 becomes config id 14 and keeps modifyTime, while
                        // markId 5 becomes id 5 with changeTime null. With markId -1 or empty
                        // text, markConfig keeps whatever value it already had.
                        markConfig  = ConfigItem(if (markId == 70) 14L else markId.toLong(),markText!!)
                        if (markId != 70){
                            changeTime = null
                        }
                    }
                    reserveWarehouse(it, false, isFromScanner,mCurrentInputData)
                }
            }
        }
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(view, savedInstanceState)
        initListener()
    }

    private fun reserveWarehouse(orderId: String, isSkip: Boolean, isFromScanner: Boolean,inputData: InputData?) {
        val toastMsg = orderId + resources.getString(R.string.hint_aready_scan)
        var isRepeat: Boolean = false
        scanList.forEach {
            // Case-insensitive, and it.pno!! requires every stored row to have a pno.
            if (orderId.toUpperCase() == it.pno!!.toUpperCase()) {
                isRepeat = true
            }
        }
        if (isRepeat) {
            Toast.makeText(requireActivity(), toastMsg, Toast.LENGTH_SHORT).show()
        } else {
            val loadingDialog = LoadingDialog(_mActivity)
            loadingDialog.setCancelable(false)
            loadingDialog.show()
            // Set before launching, so scanResult rejects further scans until the finally block
            // clears it.
            pnoId = orderId
            lifecycleScope.launchWhenCreated {
                try {
                    val response = Retrofit.Builder()
                        .client(OKHttpWrapper.getClientInstance())
                        .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                        .baseUrl(fetchCallUrl())
                        .build()
                        .create(ParcelService::class.java)
                        .reserveWarehouseScan(
                            orderId,
                            DetainedBody( markConfig!!.id.toInt(),changeTime,isSkip,isFromScanner,inputData?.image_keys, inputData?.input_reason_category, inputData?.illegal_bar_code,inputData?.manual_import_reason),
                            isFromScanner
                        ).awaitFlashResponse(throwOnUnhandled = true)
                    if (response?.code == 1) {
                        response.data?.let {
                            var isRepeat: Boolean = false
                            scanList.forEach {
                                // A second, exact check against the pno the server returns guards
                                // against adding the same row twice.
                                if (it.pno == response.data?.pno) {
                                    isRepeat = true
                                }
                            }
                            if (!isRepeat) {
                                // Copies the current changeTime into the row before
                                // refreshScanList clears it.
                                response.data!!.change_time = changeTime
                                scanList.add(0, response.data!!)
                                refreshScanList()
                            }
                        }
                    }
                }catch (erroResponse: FlashErrorResponse) {
                    when (erroResponse.errorResponse.code) {
                        100112 -> {
                            // Error 100112 starts a new login instead of showing a message.
                            Login.instance.reLogin()
                        }
                        100296 -> {
                            // For error 100296 the print-or-skip flow runs with the server
                            // message. skipAfter repeats the same parcel with isSkip true and
                            // reuses markConfig and changeTime, which only refreshScanList clears.
                            mPrintAction =
                                object :
                                    PrintChangeSkipImpl(this@ReserveScanFragment, orderId, erroResponse.errorResponse.message) {
                                    override fun skipAfter() {
                                        reserveWarehouse(orderId,true, isFromScanner,inputData)
                                    }
                                }
                            lifecycleScope.launchWhenCreated { mPrintAction?.printWrapper() }
                        }
                        else -> {
                            Toast.makeText(
                                requireActivity(),
                                erroResponse.errorResponse.message,
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                } finally {
                    // Runs after success, after a caught error and after any other exception, so
                    // new scans are accepted again and the dialog closes.
                    mPhoneNumber = null
                    pnoId = ""
                    loadingDialog.dismiss()
                }
            }
        }
    }

    fun refreshScanList(){
        // Reloads the adapter from scanList after each successful reserve.
        adapter.changeData(scanList)

        // Shows the count followed by the unit string, for example 3 rows show 3 and then the
        // unit.
        reserve_number.tvMiddle.text =
            "${scanList.size}${resources.getString(R.string.pracel_unit)}"
        // Clearing both fields forces the next parcel to get its reason again, from the server or
        // from the reason page.
        changeTime = null
        markConfig = null
    }
}
