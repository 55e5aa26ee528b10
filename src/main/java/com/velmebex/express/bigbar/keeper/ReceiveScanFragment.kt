/*
 * Receives parcels by scan. scanResult blocks repeats and any scan made while a request is
 * pending, then receiveScan sends the code to the parcel service and puts each new parcel at the
 * front of scanList, which the adapter shows and whose size drives the counter. The arguments of
 * the latest request are kept in retryData so retryRequest can send them again. Tapping a row
 * opens the parcel detail. The adapter's weight callback opens a weight editor for request code
 * 403, and onFragmentResult writes the returned measurements back into the same scanList entry.
 */
package com.velmebex.express.bigbar.keeper

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.call.FlashErrorResponse
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.bigbar.ParcelDetailFragment
import com.velmebex.express.bigbar.adapter.ReceiveScanAdapter
import com.velmebex.express.courier.R
import com.velmebex.express.driveout.BaseScanFragment
import com.velmebex.express.input.data.InputData
import com.velmebex.express.login.Login
import com.velmebex.express.parcel.ParcelService
import com.velmebex.express.parcel.data.ReceiveBody
import com.velmebex.express.parcel.data.ReceiveReturnData
import com.velmebex.express.print.PrintChangeNotSkipImpl
import com.velmebex.express.print.PrintChangeSkipImpl
import com.velmebex.express.scan_retry.ReceiveRetryData
import com.velmebex.express.scan_retry.ScannerRetryInterface
import com.velmebex.express.task.data.WeightData
import com.velmebex.express.util.DateTimeUtils
import com.velmebex.express.util.MiscUtils
import com.velmebex.express.weight.KeeperChangeWeightFragment
import com.velmebex.parcel.limit.ParcelLimits
import com.velmebex.widget.dialog.HintDialog

import kotlinx.android.synthetic.main.fragment_receive.*

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ReceiveScanFragment : BaseScanFragment(), ScannerRetryInterface {

    /**
     * Replaced on every receiveScan call, including the re-sends made after a skip, so
     * retryRequest always repeats the most recent request.
     */
    private var retryData: ReceiveRetryData? = null
    /**
     * Newest entry first. The adapter is built on this same list, so the positions from row clicks
     * and weight callbacks index straight into it.
     */
    val scanList = arrayListOf<ReceiveReturnData>()
    private lateinit var mAdapter: ReceiveScanAdapter
    private lateinit var layoutInflater: LayoutInflater
    private fun saveRequestParams(orderId: String, skipEnable: Boolean = false, isFromScanner: Boolean = true, inputData: InputData?) {
        retryData = ReceiveRetryData(skipEnable, orderId, isFromScanner, inputData)
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_receive
    }

    /**
     * Non-empty while a request started by scanResult is in flight; scanResult ignores new codes
     * until the finally block clears it.
     */
    var pnoId = ""

    private fun initListener() {
        // mAdapter must already exist here, which is why onViewPrepared calls this only after
        // creating the adapter.
        lv_receive.adapter = mAdapter
        lv_receive.setOnItemClickListener { _, _, position, _ ->
            val detailFragment = ParcelDetailFragment()
            val bundle = Bundle()
            bundle.putSerializable("pno", scanList[position].pno)
            detailFragment.arguments = bundle
            start(detailFragment)
        }

    }

    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        // 403 is the request code the weight editor is started with below. The result bundle is
        // expected to carry the "position" and "weightData" keys that were written there.
        if (requestCode == 403 && resultCode == Activity.RESULT_OK && data != null) {
            val position = data.getInt("position")
            val weightData: WeightData = data.getSerializable("weightData") as WeightData
            scanList[position].store_keeper_weight = weightData.weight
            scanList[position].store_keeper_height = weightData.height
            scanList[position].store_keeper_width = weightData.width
            scanList[position].store_keeper_length = weightData.length
            mAdapter.changeData(scanList)
        }
    }


    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(view, savedInstanceState)
        layoutInflater = _mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        mAdapter = ReceiveScanAdapter(_mActivity, scanList)
        mAdapter.changeWeightListener = object : ReceiveScanAdapter.ChangeWeightListener {
            override fun changeWeight(position: Int, isAllowClose: Boolean) {
                val item = scanList[position]
                val uploadImageFragment = KeeperChangeWeightFragment()
                uploadImageFragment.mIsNeedUploadImage = true
                uploadImageFragment.mIsAllowClose = isAllowClose
                // Keeper measurements are used only when their weight is positive. For example, a
                // store_keeper_weight of null or 0 falls back to exhibition_weight and the store
                // dimensions.
                val weightData: WeightData = if (item.store_keeper_weight != null && item.store_keeper_weight!! > 0)
                    WeightData(item.store_keeper_weight!!, item.store_keeper_height, item.store_keeper_width, item.store_keeper_length)
                else
                    WeightData(item.exhibition_weight, item.store_height, item.store_width, item.store_length)
                val weightValue = Bundle().apply {
                    putInt("position", position)
                    putString("pno", scanList[position].recent_pno)
                    putInt("priceStyle", item.weighing_category)
                    putSerializable("weightData", weightData)
                    putString("client_id", scanList[position].client_id)
                }
                uploadImageFragment.arguments = weightValue
                // Each limit takes the item's value only when it is positive, and a default
                // otherwise. For example, max_weight 0 gives 50000 and max_sum_of_lwh 0 gives 280.
                uploadImageFragment.mSizeInputFragment = object : ParcelLimits {
                    override fun maxWeight(): Long {
                        return if (item.max_weight > 0) item.max_weight else 50000L
                    }

                    override fun maxLength(): Long {
                        return if (item.max_length > 0) item.max_length else 100L
                    }

                    override fun maxWidth(): Long {
                        return if (item.max_width > 0) item.max_width else 100L
                    }

                    override fun maxHeight(): Long {
                        return if (item.max_height > 0) item.max_height else 100L
                    }

                    override fun maxSumOfLWH(): Long {
                        return if (item.max_sum_of_lwh > 0) item.max_sum_of_lwh else 280L
                    }
                }
                // The result comes back through onFragmentResult under the same request code 403.
                extraTransaction().startForResultDontHideSelf(uploadImageFragment, 403)
            }
        }
        initListener()
    }

    /**
     * 观察收件数据
     */
    fun receiveScan(orderId: String, skipEnable: Boolean = false, isFromScanner: Boolean = true, inputData: InputData?) {
        // Saved before the request starts, so retryRequest can repeat it even when this attempt
        // fails.
        saveRequestParams(orderId, skipEnable, isFromScanner, inputData)
        // The coroutine is bound to the fragment lifecycle and starts once the fragment is at
        // least created.
        lifecycleScope.launchWhenCreated {
            try {
                val retrofit = Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build()
                // Failed responses are thrown and handled as FlashErrorResponse in the catch block
                // below.
                val response = retrofit.create(ParcelService::class.java).receiveWarehouseScan(
                    orderId,
                    ReceiveBody(
                        skipped_enabled = skipEnable,
                        from_scanner = isFromScanner,
                        image_keys = inputData?.image_keys,
                        parcel_scan_manual_import_category = inputData?.input_reason_category,
                        illegal_bar_code = inputData?.illegal_bar_code
                    ),
                    isFromScanner
                ).awaitFlashResponse(throwOnUnhandled = true)
                if (response != null) {
                    // receive_number is null once the view is gone. Returning here skips all UI
                    // work, and the finally block still clears pnoId.
                    if (receive_number == null) return@launchWhenCreated
                    val it = response.data
                    // A second duplicate check, this time on the pno the server returned, keeps
                    // the list and the count free of repeats.
                    val repeat = scanList.any { data -> data.pno == response.data.pno }
                    var newData: ReceiveReturnData? = response.data
                    if (repeat) newData = null
                    if (newData != null) {
                        // Inserting at index 0 keeps the newest parcel on top. changeOne passes
                        // only the new item to the adapter.
                        scanList.add(0, newData)
                        mAdapter.changeOne(newData)
                        // The counter shows the list size followed by the unit string, so three
                        // entries show "3" and then the unit.
                        receive_number.tvMiddle.text = scanList.size.toString() + resources.getString(R.string.pracel_unit)
                        // The timestamp is converted from milliseconds to the seconds that
                        // getStandardDate is given.
                        receive_time.tvMiddle.text = DateTimeUtils.getStandardDate(System.currentTimeMillis() / 1000)
                        if (it.speed_enabled) {
                            MiscUtils.playSound(R.raw.speed)
                        }
                    }
                }
            } catch (e: FlashErrorResponse) {
                if (receive_number == null) return@launchWhenCreated
                // Each listed error code gets its own handling; any other code shows the server
                // message and plays the failure sound.
                when (e.errorResponse.code) {
                    100296 -> {
                        // skipAfter sends the same code again with skipEnable true. It calls
                        // receiveScan directly, so it bypasses the busy and repeat checks in
                        // scanResult.
                        mPrintAction = object : PrintChangeSkipImpl(this@ReceiveScanFragment, orderId, e.errorResponse.message) {
                            override fun skipAfter() {
                                receiveScan(orderId, skipEnable = true, isFromScanner = isFromScanner, inputData = inputData)
                            }

                        }
                        mPrintAction?.printWrapper()
                        MiscUtils.playSound(R.raw.replace_printing)
                    }
                    101801 -> {
                        // Unlike the branch above, this action defines no re-send.
                        mPrintAction = PrintChangeNotSkipImpl(this@ReceiveScanFragment, orderId, e.errorResponse.message)
                        mPrintAction?.printWrapper()
                        MiscUtils.playSound(R.raw.replace_printing)
                    }
                    101877 -> {
                        // The dialog shows only the server message and a confirm button; both
                        // listeners do nothing and the cancel view is hidden.
                        val dialog = HintDialog(_mActivity)
                        dialog.setMessage(e.errorResponse.message)
                        dialog.setButtonMessage(getString(com.velmebex.express.update.R.string.confirm), "")
                        dialog.setListener(object : HintDialog.ButtonClickListener {
                            override fun leftClick() {}
                            override fun rightClick() {}
                        })
                        dialog.hintCancelView()
                        dialog.show()
                        MiscUtils.playSound(R.raw.no_weight_parcel)
                    }
                    100112 -> {
                        Login.instance.reLogin()
                    }
                    else -> {
                        Toast.makeText(requireActivity(), e.errorResponse.message, Toast.LENGTH_LONG).show()
                        MiscUtils.playSound(R.raw.operate_fail)
                    }
                }
            } finally {
                // Runs after success, after handled errors and after the early returns, so
                // scanning is always unblocked when the request ends.
                pnoId = ""
            }
        }
    }

    override fun retryRequest() {
        // Does nothing if no request has been made yet.
        retryData?.let {
            receiveScan(it.orderId, it.skipEnable, it.isFromScanner, it.inputData)
        }
    }

    override fun scanResult(orderId: String, isFromScanner: Boolean, inputData: InputData?) {
        // A scan that arrives while a request is pending is dropped without any feedback.
        if (pnoId.isNotEmpty()) return
        val hint = orderId + resources.getString(R.string.hint_aready_scan)
        val repeat = scanList.any {
            // The scanned code is upper-cased before the comparison, so "ab12" matches a stored
            // "AB12".
            orderId.toUpperCase() == it.pno
        }
        if (repeat) {
            Toast.makeText(requireActivity(), hint, Toast.LENGTH_SHORT).show()
            MiscUtils.playSound(R.raw.operate_fail)
            return
        }
        // Set before the request is launched, so a second scan that arrives at once is rejected by
        // the check above.
        pnoId = orderId
        receiveScan(orderId, false, isFromScanner, inputData)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
