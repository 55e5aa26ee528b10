/*
 * Runs a warehouse pickup screen: each scanned parcel number goes to the server, and the parcel it
 * returns is put at the top of a list. scanResult filters out repeats and sets pnoId as a busy
 * marker. receiveScan makes the call and clears that marker in its finally block, so only one
 * request runs at a time. The list is shared by reference with the adapter. Tapping a row opens
 * the parcel detail, and the adapter's weight action opens an edit screen whose result, under
 * request code 403, is written back into the same row.
 */
package com.velmebex.express.bigbar.keeper

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.call.FlashErrorResponse
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.bigbar.ParcelDetailFragment
import com.velmebex.express.bigbar.adapter.ReceiveWeightAdapter
import com.velmebex.express.courier.R
import com.velmebex.express.driveout.BaseScanFragment
import com.velmebex.express.input.data.InputData
import com.velmebex.express.login.Login
import com.velmebex.express.parcel.ParcelService
import com.velmebex.express.parcel.data.ReceiveBody
import com.velmebex.express.parcel.data.ReceiveReturnData
import com.velmebex.express.print.PrintChangeSkipImpl
import com.velmebex.express.task.data.WeightData
import com.velmebex.express.util.DateTimeUtils
import com.velmebex.express.util.MiscUtils
import com.velmebex.express.weight.KeeperPickupChangeWeightFragment
import com.velmebex.parcel.limit.ParcelLimits

import kotlinx.android.synthetic.main.fragment_receive.*

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ReceiveWeighScanFragment : BaseScanFragment() {

    /**
     * Holds the parcel number of the request in flight. While it is non-empty, new scans are
     * ignored until receiveScan's finally resets it.
     */
    var pnoId = ""

    /**
     * Newest parcel comes first, since receiveScan inserts at index 0. The adapter gets this same
     * list instance, so positions it reports index straight into it.
     */
    val scanList = arrayListOf<ReceiveReturnData>()
    private lateinit var mAdapter: ReceiveWeightAdapter

    private lateinit var layoutInflater: LayoutInflater

    private fun initListener() {

        lv_receive.apply {
            adapter = mAdapter
            onItemClickListener = object : AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    val fragment = ParcelDetailFragment()
                    val bundle = Bundle()
                    bundle.putSerializable("pno", scanList[position].pno)
                    fragment.arguments = bundle
                    start(fragment)
                }
            }
        }
    }

    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        // 403 and position both come from changeWeight's bundle and request code, so the edit
        // lands on the row it was opened from.
        if (requestCode == 403 && resultCode == Activity.RESULT_OK && data != null) {
            val position = data.getInt("position")
            val weightData = data.getSerializable("weightData") as WeightData
            scanList.get(position).exhibition_weight = weightData.weight
            scanList.get(position).store_height = weightData.height
            scanList.get(position).store_width = weightData.width
            scanList.get(position).store_length = weightData.length
            // Only the weight and the three dimensions change, and the whole list is handed back
            // to the adapter to redraw.
            mAdapter.changeData(scanList)
        }
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(view, savedInstanceState)
        layoutInflater = _mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        mAdapter = ReceiveWeightAdapter(_mActivity, scanList)
        mAdapter.setChangeWeightListener(object : ReceiveWeightAdapter.OnChangeWeightListener {
            override fun changeWeight(position: Int) {
                val item = scanList.get(position)
                val fragment = KeeperPickupChangeWeightFragment()
                fragment.mReceiveData = item
                val bundle = Bundle()
                bundle.putInt("position", position)
                // The edit screen gets recent_pno rather than pno, plus the current weight and
                // dimensions packed as a WeightData to start from.
                bundle.putString("pno", scanList.get(position).recent_pno)
                bundle.putInt("priceStyle", item.weighing_category)
                bundle.putSerializable("weightData", WeightData(item.exhibition_weight, item.store_height, item.store_width, item.store_length))
                fragment.arguments = bundle

                // size and weight limits of the parcel, with fallbacks when the server sends none
                val mSizeInputFragment = object : ParcelLimits {
                    // A zero or negative server value falls back: max_weight 0 gives 50000 and
                    // max_sum_of_lwh 0 gives 280. A positive value such as 30000 is used as is.
                    override fun maxHeight(): Long = if (item.max_height > 0L) item.max_height else 100L

                    override fun maxLength(): Long = if (item.max_length > 0L) item.max_length else 100L

                    override fun maxSumOfLWH(): Long = if (item.max_sum_of_lwh > 0L) item.max_sum_of_lwh else 280L

                    override fun maxWeight(): Long = if (item.max_weight > 0L) item.max_weight else 50000L

                    override fun maxWidth(): Long = if (item.max_width > 0L) item.max_width else 100L
                }

                fragment.mSizeInputFragment = mSizeInputFragment
                // Opens the edit screen for a result while keeping this one shown; the answer
                // arrives in onFragmentResult.
                extraTransaction().startForResultDontHideSelf(fragment, 403)
            }
        })

        initListener()

        titleBar.tvTitle.text = getString(R.string.pick_parcel_in_warehose)

    }

    fun receiveScan(orderId: String, skipEnable: Boolean = false, isFromScanner: Boolean = true, inputData: InputData?) {
        // The call runs as a coroutine tied to this fragment's lifecycle and starts once the
        // fragment is at least created.
        lifecycleScope.launchWhenCreated {
            try {
                // A new Retrofit instance is built on every scan, from the shared OkHttp client
                // and the base URL fetchCallUrl returns at that moment.
                val retrofit = Retrofit.Builder()
                        .client(OKHttpWrapper.getClientInstance())
                        .addConverterFactory(GsonConverterFactory.create())
                        .baseUrl(fetchCallUrl())
                        .build()
                val spotCheckService = retrofit.create(ParcelService::class.java)
                val result = spotCheckService.storeKeeperPickupWarehouseScan(orderId,
                    ReceiveBody(skipped_enabled = skipEnable, from_scanner = isFromScanner, parcel_scan_manual_import_category = inputData?.input_reason_category, image_keys = inputData?.image_keys), isFromScanner)
                        .awaitFlashResponse(throwOnUnhandled = true)

                // The synthetic view lookup gives null once the view is gone, so an answer that
                // arrives after that is dropped instead of touching views.
                if (receive_number == null) {
                    return@launchWhenCreated
                }

                result?.let { responseData ->

                    var data: ReceiveReturnData? = responseData.data
                    // Compares the pno the server returned, which scanResult could only check
                    // against the scanned text. A match leaves data null, so nothing is added.
                    val isContain = scanList.any { it.pno == responseData.data.pno }
                    if (isContain) data = null
                    data?.run {
                        scanList.add(0, this)
                        mAdapter.changeOne(this)
                        // Shows the list size followed by the unit string, so a third parcel makes
                        // the counter read 3 and the unit. The time is built from current epoch
                        // seconds.
                        receive_number.tvMiddle.text = scanList.size.toString() + resources.getString(R.string.pracel_unit)
                        receive_time.tvMiddle.text = DateTimeUtils.getStandardDate(System.currentTimeMillis() / 1000)
                        //判断有无提速功能
                        if (speed_enabled) {
                            MiscUtils.playSound(R.raw.speed)
                        }
                    }
                }
            } catch (e: FlashErrorResponse) {

                if (receive_number == null) {
                    return@launchWhenCreated
                }
                when (e.errorResponse.code) {
                    // Code 100112 triggers a fresh login and 100296 starts a print-and-skip
                    // action. Any other code shows the server message as a long toast with a
                    // failure sound.
                    100112 -> {
                        Login.instance.reLogin()
                    }
                    100296 -> {
                        mPrintAction = object : PrintChangeSkipImpl(this@ReceiveWeighScanFragment, orderId, e.errorResponse.message) {
                            override fun skipAfter() {
                                // Retries the same number with skipEnable true. This goes straight
                                // to receiveScan, bypassing scanResult's busy and repeat checks.
                                receiveScan(orderId, true, isFromScanner, inputData = inputData)
                            }
                        }
                        mPrintAction?.printWrapper()
                        MiscUtils.playSound(R.raw.replace_printing)
                    }
                    else -> {
                        val toast = Toast.makeText(requireActivity(), e.errorResponse.message, Toast.LENGTH_LONG)
                        toast.show()
                        MiscUtils.playSound(R.raw.operate_fail)
                    }
                }
            } finally {
                // Runs on success, error and early return alike, so a failed request never leaves
                // scanning blocked.
                pnoId = ""
            }

        }

    }

    override fun scanResult(orderId: String, isFromScanner: Boolean, inputData: InputData?) {
        // Drops any scan that arrives while a request is still in flight.
        if (pnoId.isNotEmpty()) {
            return
        }

        val toastStr = orderId + resources.getString(R.string.hint_aready_scan)
        // A repeat gets a short toast of the number plus the already-scanned hint and a failure
        // sound, and no request is made.
        val isContain = scanList.any { it.pno == orderId }
        if (isContain) {
            val toast = Toast.makeText(requireActivity(), toastStr, Toast.LENGTH_SHORT)
            toast.show()
            MiscUtils.playSound(R.raw.operate_fail)
            return
        }
        // Set before launching, so a second scan arriving before the coroutine starts is already
        // rejected.
        pnoId = orderId
        receiveScan(orderId, false, isFromScanner, inputData)
    }

    override fun getLayoutRes() = R.layout.fragment_receive


    override fun onDestroyView() {
        super.onDestroyView()
    }

}
