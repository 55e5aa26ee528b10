/*
 * Handles arrival scanning. Each scanned order id is checked against the local list, sent to the
 * parcel service's arrival scan call, and the returned record is put at the top of scanList, which
 * backs the adapter in lv_arrival. pnoId guards the request in flight: arrivalWarehouse sets it,
 * scanResult drops scans while it is non-empty, and the finally block clears it. A row's weight
 * action opens KeeperChangeWeightFragment with request code 403, and onFragmentResult writes the
 * returned weight and sizes back into the same scanList entry. A row click opens pack detail or
 * parcel detail, depending on whether recent_pno is empty.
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
import com.velmebex.core.net.ResponseData
import com.velmebex.core.net.call.FlashErrorResponse
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.bigbar.PackDetailFragment
import com.velmebex.express.bigbar.ParcelDetailFragment
import com.velmebex.express.bigbar.adapter.ArrivalWarehouseAdapter
import com.velmebex.express.courier.R
import com.velmebex.express.driveout.BaseScanFragment
import com.velmebex.express.input.data.InputData
import com.velmebex.express.login.Login
import com.velmebex.express.main.CourierShellActivity
import com.velmebex.express.parcel.ParcelService
import com.velmebex.express.parcel.data.ArrivalWarehouseData
import com.velmebex.express.parcel.data.OperateTime
import com.velmebex.express.print.PrintChangeSkipImpl
import com.velmebex.express.task.data.WeightData
import com.velmebex.express.util.DateTimeUtils
import com.velmebex.express.util.MiscUtils
import com.velmebex.express.weight.KeeperChangeWeightFragment
import com.velmebex.parcel.limit.ParcelLimits
import com.velmebex.widget.dialog.MyDialog
import kotlinx.android.synthetic.main.fragment_arrival_warehouse.*
import org.jetbrains.anko.internals.AnkoInternals
import retrofit2.Retrofit

class ArrivalScanFragment : BaseScanFragment() {

    lateinit var mDialog: MyDialog

    private lateinit var mAdapter: ArrivalWarehouseAdapter

    private var lastOrderId: String = ""

    private lateinit var layoutInflater: LayoutInflater

    /**
     * Newest scan first, since each arrival is inserted at index 0; the adapter rows and the
     * "position" extras index into this list.
     */
    val scanList = ArrayList<ArrivalWarehouseData>()

    /**
     * Order id of the request in flight, empty when idle; a non-empty value makes scanResult
     * ignore new scans.
     */
    var pnoId: String = ""

    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        // Only handles results from the weight editor started with request code 403 in the adapter
        // callback; "position" is the index that callback stored, so the entry updated is
        // whichever row sits at that index now.
        if (requestCode == 403 && resultCode == Activity.RESULT_OK && data != null) {
            val index = data.getInt("position")

            val weightData = data.getSerializable("weightData") as WeightData

            scanList[index].exhibition_weight = weightData.weight
            scanList[index].exhibition_weight = weightData.weight
            scanList[index].store_height = weightData.height
            scanList[index].store_width = weightData.width
            scanList[index].store_length = weightData.length
            // The whole list is pushed again so the row shows the new weight and dimensions.
            mAdapter.changeDatas(scanList)
        }
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {

        layoutInflater =
                _mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        mDialog = MyDialog(context)
        // The adapter calls back with a row index and its record; rows with no recent_pno get no
        // weight editor.
        mAdapter = ArrivalWarehouseAdapter(fun(index: Int, arrivalData: ArrivalWarehouseData) {
            if (!arrivalData.recent_pno.isNullOrEmpty()) {
                val simpleFragment = KeeperChangeWeightFragment()
                val bundle = Bundle()
                bundle.putInt("position", index)
                bundle.putString("pno", scanList[index].recent_pno)
                bundle.putInt("priceStyle", arrivalData.weighing_category)
                bundle.putSerializable("weightData", WeightData(arrivalData.exhibition_weight, arrivalData.store_height, arrivalData.store_width, arrivalData.store_length))
                simpleFragment.arguments = bundle

                // Each limit falls back to a fixed default when the row's own value is zero or
                // negative, e.g. max_height 0 yields 100, max_sum_of_lwh 0 yields 280 and
                // max_weight 0 yields 50000.
                simpleFragment.mSizeInputFragment = (object : ParcelLimits {
                    override fun maxHeight(): Long {
                        return if (arrivalData.max_height > 0) arrivalData.max_height else 100;

                    }

                    override fun maxLength(): Long {
                        return if (arrivalData.max_length > 0) arrivalData.max_length else 100
                    }

                    override fun maxSumOfLWH(): Long {
                        return if (arrivalData.max_sum_of_lwh > 0) arrivalData.max_sum_of_lwh else 280

                    }

                    override fun maxWeight(): Long {
                        return if (arrivalData.max_weight > 0) arrivalData.max_weight else 50000;
                    }

                    override fun maxWidth(): Long {
                        return if (arrivalData.max_width > 0) arrivalData.max_width else 100
                    }
                })
                // Request code 403 here is what onFragmentResult matches to route the edited
                // weight back into scanList.
                extraTransaction()
                        .startForResultDontHideSelf(simpleFragment, 403)

            }
        })

        initListener()
    }

    private fun initListener() {
        lv_arrival.apply {
            adapter = this@ArrivalScanFragment.mAdapter

        }
        lv_arrival.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // if pno is empty then go pack detail
                if (scanList[position].recent_pno.isNullOrEmpty()) {
                    // Opens CourierShellActivity, passing PackDetailFragment's canonical class
                    // name and a params bundle that holds the pack number under the key
                    // "packNubm".
                    AnkoInternals.internalStartActivity(requireActivity(), CourierShellActivity::class.java, arrayOf<Pair<String, Any?>>("fragment_class_name" to PackDetailFragment::class.java.canonicalName, "params" to Bundle().apply {
                        putString("packNubm", scanList[position].pack_no)
                    }))
                } else {
                    // Parcel rows pass pno, not recent_pno, to the detail screen.
                    val parcelDetailFragment = ParcelDetailFragment()
                    val bundle = Bundle()
                    bundle.putString("pno", scanList[position].pno)
                    parcelDetailFragment.arguments = bundle
                    start(parcelDetailFragment)
                }
            }

        })
    }

    override fun scanResult(orderId: String, isFromScanner: Boolean, inputData: InputData?) {
        if (pnoId.isNotEmpty()) {
            // no retry
            return
        }

        // 查看是否连续重复扫描，是否重复扫描
        if (scanList.any { it.pno == orderId.toUpperCase() }) {
            // The check upper-cases the scanned id before comparing, so scanning "ab1" after "AB1"
            // was recorded is rejected here with a toast and failure sound, and no request is
            // sent.
            Toast.makeText(requireActivity(), orderId + resources.getString(R.string.hint_aready_scan), Toast.LENGTH_SHORT).show()
            MiscUtils.playSound(R.raw.operate_fail)
            return
        }

        arrivalWarehouse(orderId)
    }

    /**
     * skipEnable travels as skipped_enabled in OperateTime; it is false for normal scans and true
     * only on the call made from the skip handler.
     */
    fun arrivalWarehouse(orderId: String, skipEnable: Boolean = false) {
        // Set before launching so scanResult drops scans until the finally block resets it.
        pnoId = orderId
        // launchWhenCreated ties the request to the fragment's lifecycle scope, so the coroutine
        // is cancelled when that lifecycle is destroyed.
        lifecycleScope.launchWhenCreated {
            try {
                // A Retrofit instance is built per call with the shared OkHttp client, Gson
                // conversion and the base URL from fetchCallUrl; awaitFlashResponse suspends for
                // the result, and failures it raises as FlashErrorResponse are handled below.
                val response: ResponseData<ArrivalWarehouseData>? =
                        Retrofit.Builder()
                                .client(OKHttpWrapper.getClientInstance())
                                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                                .baseUrl(fetchCallUrl())
                                .build()
                                .create(ParcelService::class.java)
                                .arrivalWarehouseScan(
                                        orderId,
                                        time = OperateTime(
                                                skipped_enabled = skipEnable
                                        )
                                ).awaitFlashResponse(false, true)
                response?.let { responseData ->
                    val data = responseData.data
                    // A second duplicate check runs on the server's record, matching on either pno
                    // or pack_no, so an order id that resolves to a parcel or pack already listed
                    // is not added twice.
                    if (!scanList.any { it.pno == responseData.data.pno || it.pack_no == responseData.data.pack_no }) {
                        data?.let {
                            scanList.add(0, it)

                            // The header shows the time of this operation, formatted from seconds
                            // since the epoch, and the row count followed by the unit string.
                            arrival_operation.tvMiddle.text = DateTimeUtils.getStandardDate(System.currentTimeMillis() / 1000)
                            arrival_number.tvMiddle.text = scanList.size.toString() + resources.getString(R.string.pracel_unit)
                            mAdapter.changeDatas(this@ArrivalScanFragment.scanList)
                            // Records with speed_enabled play an extra sound after being added.
                            if (it.speed_enabled) {
                                MiscUtils.playSound(R.raw.speed)
                            }
                        }
                    }
                }
            } catch (exception: FlashErrorResponse) {
                val errorResponse = exception.errorResponse
                // Code 100112 triggers a re-login, 100296 starts the skip flow, and any other code
                // shows the server message; every branch then plays the failure sound.
                when (errorResponse.code) {
                    100112 -> {
                        Login.instance.reLogin()
                    }
                    100296 -> {
                        // The skip handler is kept in mPrintAction; its skipAfter runs this same
                        // order id again with skipEnable true.
                        object : PrintChangeSkipImpl(this@ArrivalScanFragment, orderId, errorResponse.message) {
                            override fun skipAfter() {
                                arrivalWarehouse(orderId, true)
                            }
                        }
                                .also {
                                    mPrintAction = it
                                }
                    }
                    else -> {
                        Toast.makeText(requireActivity(), errorResponse.message, Toast.LENGTH_LONG).show()
                    }
                }
                MiscUtils.playSound(R.raw.operate_fail)
            } finally {
                // Runs on every exit from the try, whether success, handled error or cancellation,
                // so the next scan is accepted.
                pnoId = ""
            }
        }

    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_arrival_warehouse
    }


    override fun onDestroyView() {
        super.onDestroyView()

    }

}
