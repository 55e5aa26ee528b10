/*
 * Shows the parcels collected for the pickup task held by the host PickupActivity, and lets the
 * courier open a parcel, change its weight or print a return receipt. getPickDetail fetches the
 * pickup detail through TaskService, stores it on the activity as mPickupDetail and feeds its
 * collected_parcels to the list adapter. It runs when the view is prepared and again whenever the
 * fragment is shown after being hidden. Child fragments report back through onFragmentResult,
 * which rewrites the shared mPickupDetail and redraws the list. Printing needs a connected
 * Bluetooth printer; otherwise onActivityResult chains enabling Bluetooth, picking a device,
 * saving it and then printing.
 */
package com.velmebex.express.pickup

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import androidx.lifecycle.lifecycleScope
import com.velmebex.constants.DeviceConstants
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.bluetooth.DeviceData
import com.velmebex.express.bluetooth.DeviceListActivity
import com.velmebex.express.configuration.ConfigurationReader
import com.velmebex.express.courier.R
import com.velmebex.express.parcel.data.ChangeWeightData
import com.velmebex.express.pickup.adapter.PickupListAdapter
import com.velmebex.express.print.PrintUtils
import com.velmebex.express.task.TaskService
import com.velmebex.express.task.data.ParcelData
import com.velmebex.express.task.data.PickupData
import com.velmebex.express.task.data.WeightData
import com.velmebex.express.weight.CourierChangeWeightFragment
import com.velmebex.express.weight.REFRESH_PICKUP_LIST
import com.velmebex.widget.dialog.LoadingDialog
import kotlinx.android.synthetic.main.fragment_list_pickup.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class PickupListFragment : LoggingFragment() {

    companion object {
        /**
         * Argument key for the tapped row position handed to DisplayParcelFragment.
         */
        const val KEY_PICK_POSITION = "pickPosition"
        /**
         * Request code for DisplayParcelFragment; onFragmentResult redraws the list when it
         * returns RESULT_OK with data.
         */
        const val REQUEST_PARCEL_DETAIL = 0x79
    }

    /**
     * Created in initListener, which onViewPrepared calls before getPickDetail, so the first fetch
     * already has an adapter to fill.
     */
    var mAdapter: PickupListAdapter? = null

    override fun getLayoutRes(): Int {
        return R.layout.fragment_list_pickup
    }

    override fun onDestroyView() {

        super.onDestroyView()
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {

        // The print button is shown up front only for a finished task; getPickDetail hides it
        // again if the task has no parcels.
        if ((_mActivity as? PickupActivity)?.mPickTaskDetail?.state == PickupData.STATE_FINISH) {
            toPrintReturn.visibility = View.VISIBLE
        }
        // Order matters: initListener creates and attaches the adapter that getPickDetail fills.
        initListener()
        getPickDetail()
    }

    private fun getPickDetail() {
        // launchWhenCreated ties the request to the fragment lifecycle, so the coroutine is
        // cancelled when that lifecycle is destroyed.
        lifecycleScope.launchWhenCreated {

            val loadingDialog = LoadingDialog(_mActivity)
            loadingDialog.setCancelable(false)
            loadingDialog.show()
            // A new Retrofit service is built on each fetch, using the shared OkHttp client and
            // the base URL from fetchCallUrl.
            val netService = Retrofit.Builder().client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl()).build().create(TaskService::class.java)
            val pickTaskDetail = (_mActivity as? PickupActivity)?.mPickTaskDetail?.id
            val pickupDetailCall = netService.getPickupDetail(pickTaskDetail!!.toString())
            val response = pickupDetailCall.awaitFlashResponse()
            loadingDialog.dismiss()
            response?.run {
                // Only code 1 with non-null data counts as success; a null response or any other
                // code leaves the list and activity state as they were once the dialog closes.
                if (this.code == 1 && this.data != null && toPrintReturn != null) {
                    val pickupDetail = this.data
                    (_mActivity as? PickupActivity)?.mPickupDetail = pickupDetail
                    val parcelList = pickupDetail!!.collected_parcels
                    parcelList?.let {
                        mAdapter?.setDataChange(parcelList)
                        if (toPrintReturn != null) {
                            // Example: a finished task with 3 parcels shows the button; a finished
                            // task with 0 parcels, or any task that is not finished, hides it.
                            toPrintReturn.visibility =
                                    if (it.size > 0 && (_mActivity as? PickupActivity)?.mPickTaskDetail?.state == PickupData.STATE_FINISH) {
                                        View.VISIBLE
                                    } else {
                                        View.GONE
                                    }
                        }
                    }
                    // 设置结果码 通知上级页面数据改变
                    setFragmentResult(Activity.RESULT_OK, Bundle())
                }
            }
        }


    }

    private fun connectBluetooth() {
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()!!
        if (!bluetoothAdapter.isEnabled) {// 启动蓝牙
            // The answer arrives in onActivityResult under REQUEST_DEVICE_CONNECT, which then
            // opens the device list.
            startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), DeviceConstants.REQUEST_DEVICE_CONNECT)
        } else {// 跳去蓝牙配置界面
            val intentDevices = Intent(context, DeviceListActivity::class.java)
            // The chosen device comes back under REQUEST_DEVICE_SCAN, where it is saved before
            // printing starts.
            startActivityForResult(intentDevices, DeviceConstants.REQUEST_DEVICE_SCAN)
        }
    }

    /**
     * 打印揽件数据
     */
    private fun printParcelData() {
        // Both the fetched parcel list and the task are required; without either, nothing is
        // printed and no dialog appears.
        if ((_mActivity as PickupActivity).mPickupDetail?.collected_parcels == null || (_mActivity as PickupActivity).mPickTaskDetail == null) {
            return
        }
        val loadingDialog = LoadingDialog(_mActivity)
        loadingDialog.setCancelable(false)
        loadingDialog.setMessage(resources.getString(R.string.link_printer))
        loadingDialog.show()

        lifecycleScope.launchWhenCreated {
            // Printing runs on the Default dispatcher so printer I/O stays off the main thread;
            // the dialog is dismissed back on the main thread after it returns.
            withContext(Dispatchers.Default) {
                PrintUtils.instance.printKAReturn((_mActivity as PickupActivity).mPickTaskDetail!!,
                        (list_pickup.adapter as PickupListAdapter).parcelList, (_mActivity as PickupActivity).mPickupDetail)
            }
            loadingDialog.dismiss()
        }
    }

    private fun initListener() {
        mAdapter = PickupListAdapter(_mActivity.applicationContext)
        list_pickup.adapter = mAdapter

        // Tapping a row opens DisplayParcelFragment with that row's position; its result returns
        // under REQUEST_PARCEL_DETAIL.
        list_pickup.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            DisplayParcelFragment().apply {
                arguments = Bundle().apply {
                    putInt(KEY_PICK_POSITION, position)
                }
                this@PickupListFragment.startForResult(this, REQUEST_PARCEL_DETAIL)
            }
        }
        toPrintReturn.setOnClickListener {
            val parcelList = (_mActivity as? PickupActivity)?.mPickupDetail?.collected_parcels
            if (parcelList == null) {
                return@setOnClickListener
            }
            // ConfigurationReader.isConnect decides between printing at once and starting the
            // Bluetooth setup chain.
            if (ConfigurationReader.isConnect()) {
                printParcelData()
            } else {
                connectBluetooth()
            }
        }

        title_listpickup.setOnclick(View.OnClickListener {
            _mActivity.onBackPressed()
        })

        (list_pickup.adapter as? PickupListAdapter)?.apply {
            // Opens CourierChangeWeightFragment for one parcel, passing its category, row
            // position, number, the courier's weight and size, and the profile's weighing
            // category, which falls back to 0 when missing.
            mWeightListener = object : PickupListAdapter.OnWeightChangeListener {
                override fun onWeightChange(index: Int, item: ParcelData) {
                    val changeWeightFragment = CourierChangeWeightFragment()
                    val bundle = Bundle()
                    bundle.putInt("typeDataId", item.article_category)
                    bundle.putInt("position", index)
                    bundle.putString("pno", item.recent_pno)
                    bundle.putSerializable("parcel", item)
                    bundle.putSerializable("weightData", WeightData(item.courier_weight, item.courier_height, item.courier_width, item.courier_length))

                    bundle.putString("client_id", item.client_id)
                    bundle.putBoolean("isCourier", true)
                    bundle.putInt("priceStyle", if ((_mActivity as? PickupActivity)?.mPickupDetail?.profile_info?.weighing_category != null) {
                        (_mActivity as? PickupActivity)?.mPickupDetail?.profile_info?.weighing_category!!
                    } else {
                        0
                    })
                    changeWeightFragment.arguments = bundle
                    // 403 is the request code onFragmentResult matches, both for a saved weight
                    // change and for a list refresh.
                    extraTransaction().startForResultDontHideSelf(changeWeightFragment, 403)
                }
            }
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 配置蓝牙打印机
        if (requestCode == DeviceConstants.REQUEST_DEVICE_SCAN && resultCode == Activity.RESULT_OK) {
            val extras = data?.extras
            // The device list returns a DeviceData under EXTRA_DEVICE_ADDRESS; a missing extra or
            // one of another type is ignored.
            val deviceData = extras?.getSerializable(DeviceListActivity.EXTRA_DEVICE_ADDRESS) as? DeviceData
            deviceData?.run {
                // The printer name and address are saved to configuration first, then printing
                // starts right away.
                ConfigurationReader.updateBt(this.name, this.address)
                printParcelData()

            }

        }
        // After the user enables Bluetooth the flow moves on to device selection; a refused
        // request ends the chain without printing.
        if (requestCode == DeviceConstants.REQUEST_DEVICE_CONNECT && resultCode == Activity.RESULT_OK) {
            // 开启蓝牙成功
            val intentDevices = Intent(context, DeviceListActivity::class.java)
            startActivityForResult(intentDevices, DeviceConstants.REQUEST_DEVICE_SCAN)
        }
    }

    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        if (requestCode == 403 && resultCode == Activity.RESULT_OK) {
            // 修改称重信息, 更新揽件订单数据
            data ?: return
            // ChangeWeightData carries the recalculated pickup totals and the full new parcel
            // list.
            val returnData = data.getSerializable("changeWeightReturn") as ChangeWeightData?
            if (returnData != null) {
                (_mActivity as? PickupActivity)?.mPickupDetail?.run {
                    this.total_amount = returnData.pickup_total_amount
                    this.total_weight = returnData.pickup_total_weight
                    this.deductions_amount = returnData.deductions_amount
                    this.deducted_total_amount = returnData.deducted_total_amount
                    this.receivable_amount = returnData.receivable_amount
                    this.coupon_use_amount = returnData.coupon_use_amount
                    // The parcel list is cleared and refilled in place, so mPickupDetail keeps the
                    // same list instance.
                    this.collected_parcels.clear()
                    this.collected_parcels.addAll(returnData.parcel_info_list)
                }

                (list_pickup.adapter as PickupListAdapter).setDataChange((_mActivity as? PickupActivity)?.mPickupDetail?.collected_parcels!!)
            }

        }
        // For REFRESH_PICKUP_LIST the detail is not changed here, only redrawn from mPickupDetail,
        // with the same print-button rule as getPickDetail.
        if (requestCode == 403 && resultCode == REFRESH_PICKUP_LIST) {
            // 刷新揽件列表数据
            (_mActivity as? PickupActivity)?.mPickupDetail?.run {
                if (this.collected_parcels != null) {
                    (list_pickup.adapter as PickupListAdapter).setDataChange(this.collected_parcels)
                    if (toPrintReturn != null) {
                        toPrintReturn.visibility =
                                if (this.collected_parcels.size > 0 && (_mActivity as? PickupActivity)?.mPickTaskDetail?.state == PickupData.STATE_FINISH) {
                                    View.VISIBLE
                                } else {
                                    View.GONE
                                }
                    }
                }
            }
        }
        // Same redraw as the refresh case, for a parcel detail screen that returned RESULT_OK with
        // data.
        if (requestCode == REQUEST_PARCEL_DETAIL && resultCode == Activity.RESULT_OK && data != null) {
            (_mActivity as? PickupActivity)?.mPickupDetail?.run {
                if (this.collected_parcels != null) {
                    (list_pickup.adapter as PickupListAdapter).setDataChange(this.collected_parcels)
                    if (toPrintReturn != null) {
                        toPrintReturn.visibility =
                                if (this.collected_parcels.size > 0 && (_mActivity as? PickupActivity)?.mPickTaskDetail?.state == PickupData.STATE_FINISH) {
                                    View.VISIBLE
                                } else {
                                    View.GONE
                                }
                    }
                }
            }
        }
    }

    /**
     * The detail is refetched, with its loading dialog, each time the fragment is shown again
     * after being hidden.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden.not()) {
            getPickDetail()
        }
    }

}
