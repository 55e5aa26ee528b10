/*
 * Collects scanned parcels that still need weighing and lets the courier correct each one's weight
 * and size. Each scanned order id is checked against the list and then fetched from the server.
 * Parcels flagged for weighing are added to the top of the list, and the count and time tabs are
 * updated. The adapter's change-weight callback opens a weight screen under request code 403, and
 * its result is written back into the same list slot. pnoId is non-empty while a lookup runs, and
 * scans are ignored until it clears.
 */
package com.velmebex.express.bigbar.keeper

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.ResponseData
import com.velmebex.core.net.call.FlashErrorResponse
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.bigbar.ParcelDetailFragment
import com.velmebex.express.bigbar.adapter.ReceiveWeightAdapter
import com.velmebex.express.courier.R
import com.velmebex.express.driveout.BaseScanFragment
import com.velmebex.express.input.data.InputData
import com.velmebex.express.parcel.ParcelService
import com.velmebex.express.parcel.data.ReceiveReturnData
import com.velmebex.express.task.data.WeightData
import com.velmebex.express.util.DateTimeUtils
import com.velmebex.express.util.MiscUtils
import com.velmebex.express.weight.PickupChangeWeightFragment
import com.velmebex.widget.dialog.LoadingDialog
import com.velmebex.widget.tabview.TabView
import retrofit2.Call
import retrofit2.Retrofit

class PickupWeightScanFragment : BaseScanFragment() {
    override fun getLayoutRes(): Int {
        return R.layout.fragment_pick_weight
    }

    /**
     * Newest first, and shared by reference with the adapter, so a row position always indexes
     * this list.
     */
    val scanList = arrayListOf<ReceiveReturnData>()
    private lateinit var mAdapter: ReceiveWeightAdapter
    private lateinit var inflater: LayoutInflater
    /**
     * Set when a lookup starts and cleared in getParcelDetail's finally block, so at most one
     * lookup runs at a time.
     */
    var pnoId = ""

    /**
     * Sends the parcel's stored weight and dimensions as WeightData so the input screen starts
     * from current values. A null position is sent as -1.
     */
    private fun openWeightInput(position: Int?, data: ReceiveReturnData) {
        val fragment = PickupChangeWeightFragment()
        val bundle = Bundle()
        bundle.putInt("position", position ?: -1)
        bundle.putSerializable("parcel_detail", data)
        bundle.putString("pno", data.recent_pno)
        bundle.putInt("priceStyle", data.weighing_category)
        bundle.putSerializable("weightData", WeightData(data.exhibition_weight, data.store_height, data.store_width, data.store_length))//原始数据
        fragment.arguments = bundle
        // The limits are the parcel's own maxima where they are positive. Otherwise they are
        // defaults, for example a weight cap of 50000 when max_weight is 0.
        fragment.mSizeInputFragment = WeightLimitProvider(data)
        // The code 403 must match the check in onFragmentResult, or the result is dropped.
        extraTransaction().startForResultDontHideSelf(fragment, 403)
    }

    private fun initListener() {
        val lv_receive = requireView().findViewById<ListView>(R.id.lv_receive)
        lv_receive.adapter = mAdapter
        lv_receive.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val fragment = ParcelDetailFragment()
                val bundle = Bundle()
                // The row index maps straight into scanList because the adapter was built on that
                // same list.
                bundle.putSerializable("pno", this@PickupWeightScanFragment.scanList[position].pno)
                fragment.arguments = bundle
                start(fragment)
            }
        }
    }

    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        if (requestCode == 403 && resultCode == Activity.RESULT_OK) {
            data?.apply {
                // The index is used as returned. Bundle.getInt gives 0 when the key is missing,
                // which would overwrite the first row.
                val p = getInt("position")
                val weightD = getSerializable("weightData") as WeightData
                scanList[p].exhibition_weight = weightD.weight
                // Height, width and length must be present in the result, because `!!` throws a
                // NullPointerException on null.
                scanList[p].store_height = weightD.height!!
                scanList[p].store_width = weightD.width!!
                scanList[p].store_length = weightD.length!!
                mAdapter.changeData(scanList)
            }
        }
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(view, savedInstanceState)
        inflater =
            _mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // The adapter must exist before any scan arrives, because getParcelDetail and the result
        // handler use mAdapter.
        mAdapter = ReceiveWeightAdapter(_mActivity, scanList)
        mAdapter.setChangeWeightListener(object : ReceiveWeightAdapter.OnChangeWeightListener {
            override fun changeWeight(position: Int) {
                val data = scanList[position]
                openWeightInput(position, data)
            }
        })
        initListener()
    }

    override fun scanResult(orderId: String, isFromScanner: Boolean, inputData: InputData?) {
        // Drops scans while a lookup is still running.
        if (pnoId.isNotEmpty()) return
        val hintAReadyScan = resources.getString(R.string.hint_aready_scan)

        // A repeat scan gets a toast and the fail sound, and no request is sent.
        if (scanList.any { orderId == it.pno }) {
            Toast.makeText(requireActivity(), "$orderId$hintAReadyScan", Toast.LENGTH_SHORT)
                .show()
            MiscUtils.playSound(R.raw.operate_fail)
            return
        }
        pnoId = orderId

        getParcelDetail(orderId = orderId, isFromScanner = isFromScanner, inputData = inputData)

    }

    private fun getParcelDetail(
        orderId: String,
        goShelf: Boolean = false,
        isFromScanner: Boolean = true,
        inputData: InputData?
    ) {
        pnoId = orderId
        val progressDialog = LoadingDialog(_mActivity)
        progressDialog.show()
        // The coroutine is tied to this fragment's lifecycle.
        lifecycleScope.launchWhenCreated {
            try {
                // A Retrofit instance is built for each lookup, using the shared OkHttp client,
                // Gson conversion and the base URL from fetchCallUrl.
                val call: Call<ResponseData<ReceiveReturnData>> = Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build()
                    .create(ParcelService::class.java)
                    .courierPickupWeightGetParcelDetail(orderId, isFromScanner)
                val data = call.awaitFlashResponse(false, true)
                progressDialog.dismiss()
                // Only code 1 counts as success. Any other code just closes the dialog with no
                // message.
                if (data != null && data.code == 1) {
                    val parcelDetail = data.data
                    // The list is checked again because another entry may have been added while
                    // the request was pending. This local shadows the response.
                    val data = if ((scanList.none { it.pno == data.data.pno })) parcelDetail else null

                    if (data != null) {
                        // Parcels without this flag are not added, and the courier is told they
                        // are already weighed.
                        if (data.missing_weighting_enabled) {
                            scanList.add(0, data)
                            mAdapter.changeOne(data)
                            requireView().findViewById<TabView>(R.id.receive_number).tvMiddle.text =
                                "${scanList.size}${resources.getString(R.string.pracel_unit)}"
                            requireView().findViewById<TabView>(R.id.receive_time).tvMiddle.text =
                                DateTimeUtils.getStandardDate(System.currentTimeMillis() / 1000)
                        } else {
                            val toastStr = getString(R.string.parcel_has_been_weighted)
                            Toast.makeText(requireActivity(), toastStr, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            } catch (e: FlashErrorResponse) {
                val errorResponse = e.errorResponse
                val serverMsg = errorResponse.message
                Toast.makeText(requireActivity(), serverMsg, Toast.LENGTH_LONG).show()
            } finally {
                // Runs on success, server error and any other exit, so the dialog always closes
                // and the next scan is accepted.
                progressDialog.dismiss()
                pnoId = ""
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
