/*
 * Lets a keeper scan parcels, load each one's details from the server into a newest-first list,
 * and correct weights row by row. scanResult drops repeat codes and passes new ones to
 * receiveScan, which fetches the parcel and prepends it to scanList and the adapter. A row's
 * change-weight action opens KeeperChangeWeightFragment for result, and onFragmentResult writes
 * the edited values back into the same scanList entry. A plain row click opens the parcel detail
 * screen.
 */
package com.velmebex.express.bigbar.keeper

import android.annotation.SuppressLint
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
import com.velmebex.express.bigbar.adapter.ChangeWeightAdapter
import com.velmebex.express.courier.R
import com.velmebex.express.driveout.BaseScanFragment
import com.velmebex.express.input.data.InputData
import com.velmebex.express.login.Login
import com.velmebex.express.main.CourierShellActivity
import com.velmebex.express.parcel.ParcelService
import com.velmebex.express.parcel.data.DetailParcelData
import com.velmebex.express.task.data.WeightData
import com.velmebex.express.tipsoff.ChooseTipsScanFragment
import com.velmebex.express.util.DateTimeUtils
import com.velmebex.express.weight.KeeperChangeWeightFragment
import com.velmebex.parcel.limit.InputOverListener
import com.velmebex.widget.dialog.HintDialog
import com.velmebex.widget.dialog.LoadingDialog
import kotlinx.android.synthetic.main.fragment_changeweight.*
import org.jetbrains.anko.internals.AnkoInternals
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

open class ScanChangeWeightFragment : BaseScanFragment() {
    private lateinit var inflater: LayoutInflater

    /**
     * Newest scan first. The click handlers, the weight-editor callback and the fetch coroutine
     * all index it by list position, so its order has to match the adapter's.
     */
    val scanList: ArrayList<DetailParcelData> = arrayListOf()


    override fun getLayoutRes(): Int = R.layout.fragment_changeweight

    @SuppressLint("SetTextI18n")
    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(view, savedInstanceState)
        inflater = _mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        with(lv_change) {
            adapter = ChangeWeightAdapter()
        }
        (lv_change.adapter as ChangeWeightAdapter).setWeightChangeListnener(object : ChangeWeightAdapter.ChangeWeightListener {
            override fun changeWeight(position: Int) {
                val b = scanList[position]
                val orderEdit = KeeperChangeWeightFragment().apply{
                    mIsNeedUploadImage = true
                    this.arguments = Bundle().apply {
                        putInt("position", position)
                        putString("pno", b.recent_pno)
                        putBoolean("isCourier", false)
                        putSerializable("priceStyle", b.weighing_category)
                        // The editor is prefilled from the keeper's own measurements when the
                        // keeper weight is positive. Otherwise it uses exhibition_weight and the
                        // store dimensions, so a null or 0 keeper weight falls back to the store
                        // values. After onFragmentResult saves an edit, the next open takes the
                        // first branch.
                        putSerializable("weightData", b.store_keeper_weight.let { weight ->
                            if(weight != null && weight > 0) {
                                WeightData(
                                    b.store_keeper_weight!!,
                                    b.store_keeper_height,
                                    b.store_keeper_width,
                                    b.store_keeper_length
                                )
                            }else{
                                WeightData(
                                    b.exhibition_weight,
                                    b.store_height,
                                    b.store_width,
                                    b.store_length
                                )
                            }
                        })
                        putString("client_id", b.client_id)
                    }
                }
                val data = b
                // The editor gets this parcel's limits, with ParcelSizeLimits' constants standing
                // in for unset values. It calls the listener below when an input goes over them.
                orderEdit.mSizeInputFragment = ParcelSizeLimits(data)
                orderEdit.mSizeInputCheckerListener = object : InputOverListener {
                    override fun sizeInputOver() {
                        HintDialog(_mActivity).apply {
                            setMessage(getString(R.string.the_current_package_over_size))
                            setListener(object : HintDialog.ButtonClickListener {
                                override fun leftClick() {
                                    // The left button opens CourierShellActivity, told by class
                                    // name to host ChooseTipsScanFragment. The right button has no
                                    // action here.
                                    AnkoInternals.internalStartActivity(requireActivity(), CourierShellActivity::class.java,
                                            arrayOf("fragment_class_name" to ChooseTipsScanFragment::class.java.canonicalName))
                                }

                                override fun rightClick() {
                                }
                            })
                        }.show()
                    }

                    override fun weightInputOver() {
                        HintDialog(_mActivity).apply {
                            // The shown figure is the parcel's raw max_weight divided by 1000 as
                            // an integer, so 50000 shows as 50. It reads the field directly rather
                            // than the ParcelSizeLimits fallback.
                            setMessage(String.format(
                                    getString(R.string.the_current_package_weights_more_than_50kg),
                                    (data.max_weight / 1000).toString()))
                            setListener(object : HintDialog.ButtonClickListener {
                                override fun leftClick() {
                                    AnkoInternals.internalStartActivity(requireActivity(), CourierShellActivity::class.java,
                                            arrayOf("fragment_class_name" to ChooseTipsScanFragment::class.java.canonicalName))
                                }

                                override fun rightClick() {
                                }
                            })
                        }.show()
                    }
                }
                // onFragmentResult checks for request code 403 and reads position and weightData
                // from the returned bundle.
                extraTransaction().startForResultDontHideSelf(orderEdit, 403)

            }

        })
        initListener()

    }

    @SuppressLint("SetTextI18n")
    override fun scanResult(orderId: String, isFromScanner: Boolean, inputData: InputData?) {
        val hint = orderId + resources.getString(R.string.hint_aready_scan)
        // pnoId holds the code whose fetch is still running. A second scan of that code during the
        // request is rejected, so it cannot start a duplicate load.
        if (orderId == pnoId) {
            Toast.makeText(requireActivity(), hint, Toast.LENGTH_SHORT).show()
            return
        }
        // Codes already in the list are rejected too. This check compares the scanned text to pno.
        if (scanList.any { it.pno.equals(orderId) }) {
            Toast.makeText(requireActivity(), hint, Toast.LENGTH_SHORT).show()
            return
        }
        receiveScan(orderId, isFromScanner)

    }

    private fun initListener() {
        lv_change.setOnItemClickListener { parent, view, position, id ->
            this@ScanChangeWeightFragment.start(ParcelDetailFragment().apply {
                arguments = Bundle().apply {
                    putSerializable("pno", scanList[position].pno)
                }
            })
        }
    }

    //再集中修改重量界面返回时调用
    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        // Only a successful result with data is applied. position is the scanList index sent when
        // the editor was opened, and the cast assumes weightData is present.
        if (requestCode == 403 && resultCode == RESULT_OK && data != null) {
            val pos = data.getInt("position")
            val weightData = (data.getSerializable("weightData") as WeightData)
            scanList[pos].store_keeper_weight = weightData.weight
            scanList[pos].store_keeper_length = weightData.length
            scanList[pos].store_keeper_width = weightData.width
            scanList[pos].store_keeper_height = weightData.height
            (lv_change.adapter as ChangeWeightAdapter).changeDatas(scanList)
        }
    }

    var pnoId: String = ""

    protected fun receiveScan(orderId: String, isFromScanner: Boolean) {
        pnoId = orderId
        val loadingDialog = LoadingDialog(_mActivity)
        loadingDialog.show()
        lifecycleScope.launchWhenCreated {
            try {
                val apiService = Retrofit.Builder().client(OKHttpWrapper.getClientInstance())
                        .addConverterFactory(GsonConverterFactory.create())
                        .baseUrl(fetchCallUrl()).build().create(ParcelService::class.java)
                // Failures raised as FlashErrorResponse are handled in the catch below. Other
                // exceptions are not caught here.
                val apiResult = apiService.getParcelDetail(orderId, isFromScanner).awaitFlashResponse(false, true)
                loadingDialog.dismiss()
                // The synthetic view lookup returns null once the view is destroyed, so a late
                // response is dropped instead of touching a dead layout.
                if (lv_change == null) {
                    return@launchWhenCreated
                }
                    // Only code 1 adds a row. Any other code is ignored without a message.
                    if (apiResult?.code == 1) {
                        // Deduplicates by the pno the server returned, so a listed parcel is not
                        // added twice even when the scanned text differed from its pno.
                        if (scanList.find { it.pno == apiResult.data?.pno } == null) {
                            apiResult.data?.let { parcel ->
                                scanList.add(0, parcel)
                                (lv_change.adapter as ChangeWeightAdapter).changeOne(parcel)
                                // The counter shows the list size followed by the unit text, so
                                // three rows give "3" plus that text. scan_time gets the current
                                // time in seconds, from milliseconds divided by 1000.
                                changeWeightNumber.tvMiddle.text = scanList.size.toString() + resources.getString(R.string.pracel_unit)
                                scan_time.tvMiddle.text = DateTimeUtils.getStandardDate(System.currentTimeMillis() / 1_00_0)
                            }
                        }
                    }
            } catch (e: FlashErrorResponse) {
                // Error code 100112 sends the user through Login's reLogin. Any other code shows
                // the server's message in a long toast.
                if (e.errorResponse.code == 100112) {
                    Login.instance.reLogin()
                } else {
                    Toast.makeText(requireActivity(),
                            e.errorResponse.message,
                            Toast.LENGTH_LONG).show()
                }
            } finally {
                // Runs on success and failure alike. It closes the dialog on the error path and
                // clears pnoId so the same code can be scanned again.
                loadingDialog.dismiss()
                pnoId = ""
            }
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }
}
