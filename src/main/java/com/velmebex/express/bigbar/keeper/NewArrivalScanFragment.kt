/*
 * Records parcels as arrived at a station. Each scanned or typed code is first checked against the
 * codes already shown, then posted to the arrival endpoint with the proof id passed in the
 * fragment arguments. Successful replies, and replies with error code 101201 that carry data, are
 * added to the top of the list, and the counter shows the list size. pnoId holds the code in
 * flight, so scanResult ignores new scans until the request ends. The parameters of the last
 * request are kept so retryRequest can send it again.
 */
package com.velmebex.express.bigbar.keeper

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.ResponseData
import com.velmebex.core.net.call.FlashErrorResponse
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.bigbar.ParcelDetailFragment
import com.velmebex.express.bigbar.adapter.NewArrivalScanAdapter
import com.velmebex.express.courier.R
import com.velmebex.express.driveout.ArriveBody
import com.velmebex.express.driveout.BaseScanFragment
import com.velmebex.express.driveout.OutProofData
import com.velmebex.express.input.data.InputData
import com.velmebex.express.login.Login
import com.velmebex.express.parcel.ParcelService
import com.velmebex.express.parcel.data.ArrivalWarehouseData
import com.velmebex.express.print.PrintChangeSkipImpl
import com.velmebex.express.scan_retry.ArrivalRetryData
import com.velmebex.express.scan_retry.ScannerRetryInterface
import com.velmebex.express.util.MiscUtils
import com.velmebex.widget.dialog.MyDialog
import kotlinx.android.synthetic.main.fragment_arrival_warehouse_recy.*
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * 到站管理
 */

class NewArrivalScanFragment : BaseScanFragment(),ScannerRetryInterface {

    lateinit var mDialog: MyDialog

    private lateinit var inflater: LayoutInflater

    var maxNum = 0
    var mIndex = 0
    private lateinit var mAdapter: NewArrivalScanAdapter
    var mStartTime: Double? = null

    // 重试用的请求参数
    private var retryData:ArrivalRetryData? = null
    /**
     * Overwritten at the start of every request, so retryRequest always replays the most recent
     * one, not the first that failed.
     */
    private fun saveRequestParams(orderId:String, skipEnable:Boolean=false, isFromScanner:Boolean=true, inputData: InputData?) {
        retryData = ArrivalRetryData(skipEnable, orderId, isFromScanner, inputData)
    }

    /**
     * Read from the "packNubm" argument in onViewPrepared; its id is sent as proof_id and
     * dereferenced with !! in toArrival, so the fragment must be opened with this argument.
     */
    private var mOutProofData: OutProofData? = null

    /**
     * Arrived parcels, newest first because new entries are inserted at index 0; also the source
     * for the duplicate check and the item click lookup.
     */
    var scanList: ArrayList<ArrivalWarehouseData> = ArrayList()//到站数据
    /**
     * Non-empty while a code is being processed; an empty value means a new scan may start.
     */
    var pnoId: String = ""
    private var scanCode: String = ""
    override fun getLayoutRes(): Int = R.layout.fragment_arrival_warehouse_recy

    private fun initListener() {

        titleBar.back.setOnClickListener {
            _mActivity.setResult(Activity.RESULT_OK)
            _mActivity.finish()
        }

        val layoutManager = LinearLayoutManager(context)
        lv_arrival.layoutManager = layoutManager
        lv_arrival.adapter = mAdapter
        // Rows without a recent_pno do nothing; other rows open the parcel detail page keyed by
        // the row's pno.
        mAdapter.setItemClick { arrivalWarehouseData, position ->
            if (scanList[position].recent_pno.isNullOrEmpty()) {
                return@setItemClick
            }

            //进入包件详情
            val fragment= ParcelDetailFragment()
            val bundle=Bundle()
            bundle.putString("pno",scanList[position].pno)
            fragment.arguments=bundle
            start(fragment)
        }
    }
    fun arrivalWarehouse(orderId: String, skipEnable: Boolean=false,isFromScanner:Boolean=true,
                         inputData: InputData?=null) {

        //避免重复提交
        var isExist = false
        // Case-insensitive match against pno, recent_pno and pack_no of every listed item; e.g.
        // scanning "ab123" when a row has pack_no "AB123" shows the already-arrived toast and
        // sends no request.
        scanList.forEach {
            if (it.pno?.toUpperCase()==orderId.toUpperCase() || it.recent_pno?.toUpperCase()==orderId.toUpperCase() || it.pack_no?.toUpperCase() == orderId.toUpperCase()) {
                isExist = true
            }
        }
        if (isExist) {
            Toast.makeText(requireActivity(), R.string.areadly_arrival,Toast.LENGTH_SHORT)
                .show()
            // Cleared here because no request runs, so the finally block in toArrival would not
            // reset it.
            pnoId=""
            return
        }

        // 直接执行请求
        toArrival(orderId, skipEnable = skipEnable, isFourInput = true, isFromRetry = false,isFromScanner,inputData)
    }
    /**
     * 到站请求
     */
    private fun toArrival(orderId: String, skipEnable: Boolean, isFourInput:Boolean=false, isFromRetry:Boolean=false,isFromScanner:Boolean=true,inputData: InputData?=null) {
        lifecycleScope.launchWhenCreated {
            try {
                // 保存请求参数，供重试使用
                saveRequestParams(orderId,skipEnable,isFromScanner,inputData)
                // A new Retrofit client is built for each request against the current call URL;
                // error codes are read from the FlashErrorResponse caught below.
                val bean = Retrofit.Builder()
                        .client(OKHttpWrapper.getClientInstance())
                        .addConverterFactory(GsonConverterFactory.create())
                        .baseUrl(fetchCallUrl())
                        .build()
                        .create(ParcelService::class.java)
                        .arrivalWarehouseScan(
                                orderId,
                                ArriveBody(
                                        proof_id = mOutProofData!!.id,
                                        skipped_enabled = skipEnable, from_scanner = isFromScanner,
                                        image_keys = inputData?.image_keys,
                                        parcel_scan_manual_import_category = inputData?.input_reason_category,
                                        illegal_bar_code = inputData?.illegal_bar_code,
                                ),
                                isFromScanner)
                        .awaitFlashResponse()

                // Views are touched only if the fragment is attached, the activity is not
                // finishing and the empty-tips view can still be found.
                if (bean?.code == 1) {//请求到站成功
                    if (!isDetached) {
                        if (!_mActivity.isFinishing && _empty_tips != null) {
                            if (bean.data?.speed_enabled == true) {
                                //播放加快
                                MiscUtils.playSound(R.raw.speed)
                            }
                            (scanList as ArrayList<ArrivalWarehouseData?>).add(0, bean.data)
                            mAdapter.updateData(scanList)

                            arrival_number.tvMiddle.text = scanList.size.toString()

                            _empty_tips.visibility = View.GONE
                        }

                    }
                }
            } catch (it: FlashErrorResponse) {
                // Code 100112 triggers a re-login; the failure sound below still plays.
                if (it.errorResponse.code == 100112) {// 重新登录
                    Login.instance.reLogin()
                } else if(it.errorResponse.code==100296){
                    // Code 100296 hands the reply message to PrintChangeSkipImpl; when it calls
                    // skipAfter, the same code is sent again through arrivalWarehouse with
                    // skipEnable true and the same inputData, while isFromScanner falls back to
                    // its default of true.
                    mPrintAction = object : PrintChangeSkipImpl(this@NewArrivalScanFragment,orderId,it.errorResponse.message) {
                        override fun skipAfter() {
                            arrivalWarehouse(orderId, skipEnable = true, inputData = inputData)
                        }
                    }
                    mPrintAction?.printWrapper()
                } else if(it.errorResponse.code==101201){
                    (it.errorResponse as ResponseData<ArrivalWarehouseData?>)?.data?.let { arrivalData ->
                        scanList.add(0, arrivalData)
                        mAdapter.updateData(scanList)

                        arrival_number.tvMiddle.text = scanList.size.toString()

                        _empty_tips.visibility = View.GONE
                    }
                }
                else {
                    Toast.makeText(requireActivity(), it.errorResponse.message,Toast.LENGTH_LONG)
                        .show()
                }
                // Every error except 101201 plays the failure sound.
                if (it.errorResponse.code!=101201) {
                    MiscUtils.playSound(R.raw.operate_fail)
                }
            } finally {
                // Runs after both success and failure, so the next scan is accepted even when the
                // request failed.
                pnoId = ""
            }
        }
    }

    override fun onBackPressedSupport(): Boolean {
        // Routes back presses through the title bar button, which returns RESULT_OK and finishes
        // the activity; returning true consumes the event.
        titleBar.back.performClick()
        return true
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }
    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(view, savedInstanceState)
        inflater = _mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        if (arguments != null) {
            arguments!!.getSerializable("packNubm")?.let { mOutProofData = it as OutProofData }
        }
        // The adapter must exist before initListener, which attaches it to the list.
        mAdapter = NewArrivalScanAdapter()

        mDialog = MyDialog(context)
        initListener()
    }

    override fun retryRequest() {
        // Does nothing before the first request. Otherwise the saved call goes through
        // arrivalWarehouse again, so the duplicate check runs again, and pnoId is not set for the
        // replay.
        retryData?.let {
            arrivalWarehouse(orderId = it.orderId, skipEnable = it.skipEnable, isFromScanner = it.isFromScanner, inputData = it.inputData)
        }
    }

    override fun scanResult(orderId: String, isFromScanner: Boolean, inputData: InputData?) {
        if (pnoId.isNotEmpty()) {
            return
        }
        // Set before the request so that scans arriving meanwhile are dropped until toArrival's
        // finally block or the duplicate branch clears it.
        pnoId = orderId
        arrivalWarehouse(orderId, skipEnable = false, isFromScanner = isFromScanner, inputData = inputData)
    }
}
