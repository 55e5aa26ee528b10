/*
 * Shows the parcels of a type-six pickup task held by the host PickupActivity, and lets the
 * courier open a parcel, delete one, edit its weight and size, or print a return receipt. The list
 * in the activity's mType6PickDetail is bound to a TypeSixParcelAdapter at view setup. Deletes,
 * child fragments and dialogs change that same source list, and the adapter is then refreshed from
 * it. Printing checks the printer connection through ConfigurationReader; if it is not connected,
 * it first runs the Bluetooth enable and device scan activity results. Each network call builds
 * its own Retrofit Type6Service and runs in lifecycleScope.
 */
package com.velmebex.express.pickup.type6

import android.app.Activity
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast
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
import com.velmebex.express.pickup.PickupActivity
import com.velmebex.express.pickup.type6.scan.T6DisplayParcelFragment
import com.velmebex.express.print.PrintUtils
import com.velmebex.express.task.Type6Service
import com.velmebex.express.task.data.PickupData
import com.velmebex.express.task.data.TypeSixOrderData
import com.velmebex.express.task.data.WeightData
import com.velmebex.express.weight.KeeperChangeWeightFragment
import com.velmebex.widget.dialog.LoadingDialog
import java.io.IOException
import kotlinx.android.synthetic.main.fragment_list_pickup_t6.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.anko.alert
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class T6PickupListFragment : LoggingFragment() {
    
    /**
     * Stays null when the activity has no parcel list, so every later refresh through
     * mAdapter?.setDataChange does nothing in that case.
     */
    var mAdapter: TypeSixParcelAdapter? = null
    /**
     * Starts empty; whatever it holds when a delete or a print runs is sent to Type6Service as the
     * pickup id.
     */
    var mPickUpId = ""
    
    companion object {
        /**
         * Request code for T6DisplayParcelFragment; an OK result makes onFragmentResult rebind the
         * adapter to the activity's parcel list.
         */
        const val REQUEST_CODE_DISPLAY_PARCEL = 121
        /**
         * Bundle key that carries the clicked row's index in the list to T6DisplayParcelFragment.
         */
        const val KEY_PICK_POSITION = "pickPosition"
    }
    
    override fun getLayoutRes(): Int {
        return R.layout.fragment_list_pickup_t6
    }
    
    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        // Early visibility from the task state alone; when a parcel list exists, the assignment
        // below overrides it.
        if ((_mActivity as? PickupActivity)?.mPickTaskDetail?.state == PickupData.STATE_FINISH) {
            toPrintReturn.visibility = View.VISIBLE
        }
        
        val items = (_mActivity as? PickupActivity)?.mType6PickDetail?.parcel_info_list
        items?.let {
            // The third argument is true unless the type-six detail state is 2, the same state in
            // which onWeightChange ignores edits.
            mAdapter = TypeSixParcelAdapter(
                _mActivity.applicationContext,
                it,
                (_mActivity as? PickupActivity)?.mType6PickDetail?.state != 2
            )
            list_pickup.adapter = mAdapter
            // A finished task with 0 parcels hides the print button, even though it was shown
            // above; a finished task with 3 parcels keeps it visible.
            toPrintReturn.visibility =
                if (it.size > 0 && (_mActivity as? PickupActivity)?.mPickTaskDetail?.state == PickupData.STATE_FINISH)
                    View.VISIBLE
                else
                    View.GONE
        }
        // Must run after the adapter is set, because initListener reads list_pickup.adapter to
        // attach the parcel action listener; with no list, no delete or weight actions are wired.
        initListener()
        // Gives the starting fragment an OK result with an empty bundle as soon as the view is
        // ready.
        setFragmentResult(Activity.RESULT_OK, Bundle())
        
    }
    
    private fun initListener() {
        // pickPosition is the row index, passed unchanged as the index into the parcel list.
        list_pickup.setOnItemClickListener { parent, view, pickPosition, id ->
            startForResult(T6DisplayParcelFragment().apply {
                arguments = Bundle().apply {
                    putInt(KEY_PICK_POSITION, pickPosition)
                }
            }, REQUEST_CODE_DISPLAY_PARCEL)
            
        }
        //打印回单
        toPrintReturn.setOnClickListener{
            // Without a parcel list there is nothing to print, so neither printing nor Bluetooth
            // setup starts.
            if ((_mActivity as? PickupActivity)?.mType6PickDetail?.parcel_info_list == null) {
                return@setOnClickListener
            }
            if (ConfigurationReader.isConnect()) {
                printParcelData()
            } else {
                requestBluetoothConnection()
            }
        }
        // The title's click goes back, the same as the system back button.
        title_listpickup.setOnclick {
            _mActivity.onBackPressed()
        }
        
        (list_pickup.adapter as? TypeSixParcelAdapter)?.setWeightListener(
            object : TypeSixParcelAdapter.ParcelActionListener {
            
            override fun onDelete(item: TypeSixOrderData) {
                // Declared before the assignment so the click handlers inside the custom view can
                // reach the dialog and dismiss it.
                var confirmDialog: Dialog? = null
                confirmDialog = requireActivity().alert {
                    customView = LayoutInflater.from(context).inflate(
                        R.layout.dialog_delete_pick_up, null).apply {
                        findViewById<TextView>(R.id._order_id).text = item.pno
                        findViewById<TextView>(R.id._order_receptor).text = item.dst_name
                        findViewById<TextView>(com.velmebex.express.update.R.id.btn_left).setOnClickListener(object : View.OnClickListener {
                            override fun onClick(view: View?) {
                                // The delete request runs in the fragment's lifecycle scope, so
                                // the coroutine stops with the fragment.
                                lifecycleScope.launchWhenCreated {
                                    try {
                                        //删除提货单
                                        val deleteResp = Retrofit.Builder()
                                            .client(OKHttpWrapper.getClientInstance())
                                            .addConverterFactory(GsonConverterFactory.create())
                                            .baseUrl(fetchCallUrl())
                                            .build()
                                            .create(Type6Service::class.java)
                                            .deletePick(
                                                mPickUpId,
                                                item.pno
                                            ).awaitFlashResponse()
                                        // A null response removes nothing; the finally block still
                                        // closes the dialog.
                                        deleteResp?.apply {
                                            //移除item，刷新列表
                                            (list_pickup.adapter as? TypeSixParcelAdapter)?.parcelList?.remove(item)
                                            (list_pickup.adapter as? TypeSixParcelAdapter)?.notifyDataSetChanged()
                                            //更新数据源
                                            (_mActivity as? PickupActivity)?.apply {
                                                mType6PickDetail?.apply {
                                                    parcel_info_list.remove(item)
                                                    //刷新页面显示包裹数量
                                                    parcel_number = parcel_info_list.size
                                                }
                                            }
                                        }
                                    } finally {
                                        // Runs on both success and failure; exceptions are not
                                        // caught here and still leave the coroutine.
                                        confirmDialog?.dismiss()
                                    }
                                }

                            }
                        })
                        findViewById<TextView>(com.velmebex.express.update.R.id.btn_right).setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                // The right button only closes the dialog, without any request.
                                confirmDialog?.dismiss()
                            }
                        })
                    }
                }.build() as Dialog
                confirmDialog?.show()
            }

            override fun onWeightChange(position: Int, item: TypeSixOrderData) {
                // In type-six state 2 the edit screen is never opened.
                if((_mActivity as? PickupActivity)?.mType6PickDetail?.state == 2) return
                //录入或更改重量和大小
                extraTransaction().startForResultDontHideSelf(KeeperChangeWeightFragment().apply {
                    arguments = Bundle().apply {
                        putInt("position", position)
                        putString("pno", item.recent_pno)
                        // The edit screen starts from the current weight and the courier
                        // dimensions.
                        putSerializable("weightData", WeightData(item.exhibition_weight, item.courier_height, item.courier_width, item.courier_length))
                        putBoolean("isCourier",true)
                        // Sends the profile's weighing_category, or 0 when the pickup detail, its
                        // profile or the category is missing.
                        putInt("priceStyle", if ((this@T6PickupListFragment._mActivity as? PickupActivity)?.mPickupDetail?.profile_info?.weighing_category != null )
                            (this@T6PickupListFragment._mActivity as? PickupActivity)?.mPickupDetail?.profile_info?.weighing_category!! else 0 )
                    }
                }, 403)
            }

        })
    }

    private fun requestBluetoothConnection() {
        // If Bluetooth is off, asks the user to enable it (REQUEST_DEVICE_CONNECT); otherwise
        // opens the device list straight away (REQUEST_DEVICE_SCAN).
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled) {
            startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), DeviceConstants.REQUEST_DEVICE_CONNECT)
        } else {
            startActivityForResult(Intent(context, DeviceListActivity::class.java), DeviceConstants.REQUEST_DEVICE_SCAN)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == DeviceConstants.REQUEST_DEVICE_SCAN && resultCode == Activity.RESULT_OK) {
            // The chosen device arrives as a DeviceData under EXTRA_DEVICE_ADDRESS; it is saved
            // through updateBt, then printing starts. Other or cancelled results do nothing.
            data?.extras?.getSerializable(DeviceListActivity.EXTRA_DEVICE_ADDRESS)?.let {
                (it as? DeviceData)?.let { device ->
                    ConfigurationReader.updateBt(device.name, device.address)
                    printParcelData()
                }
            }
        }
        
        if (requestCode == DeviceConstants.REQUEST_DEVICE_CONNECT && resultCode == Activity.RESULT_OK) {
            // After Bluetooth is turned on, the flow goes on to device selection, giving the chain
            // enable, scan, save, print.
            startActivityForResult(Intent(context, DeviceListActivity::class.java), DeviceConstants.REQUEST_DEVICE_SCAN)
        }
    }

    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        
        //修改重量和大小后返回，更新重量首页和包裹列表数据源
        if (requestCode == 403 && resultCode == Activity.RESULT_OK) {
            // A null bundle ends handling; a bundle without the key gives position 0.
            val position = data?.getInt("position") ?: return
            val weightData = data.getSerializable("weightData") as WeightData

            (_mActivity as? PickupActivity)?.mType6PickDetail?.parcel_info_list?.get(position)?.apply {
                exhibition_weight = weightData.weight
                store_height = weightData.height ?: 0
                store_width = weightData.width ?: 0
                store_length = weightData.length ?: 0
            }
            //更改界面
            mAdapter?.setDataChange((_mActivity as? PickupActivity)?.mType6PickDetail?.parcel_info_list!!)
        }
        //处理查看包裹页面返回
        if (requestCode == REQUEST_CODE_DISPLAY_PARCEL && resultCode == Activity.RESULT_OK && data != null) {
            (_mActivity as? PickupActivity)?.mType6PickDetail?.parcel_info_list?.let {
                // The display screen may have changed parcels in the shared list, so the adapter
                // is rebound to it.
                mAdapter?.setDataChange(it)
            }
        }
    }
    
    private fun printParcelData() {
        // A non-cancelable loading dialog covers both the receipt request and the printing, and is
        // always closed in finally.
        val loadingDialog = LoadingDialog(_mActivity)
        loadingDialog.setCancelable(false)
        loadingDialog.setMessage(resources.getString(R.string.link_printer))
        loadingDialog.show()
        lifecycleScope.launchWhenCreated {
            try {
                //提货单打印回执
                Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build()
                    .create(Type6Service::class.java)
                    .prinReturn(mPickUpId).awaitFlashResponse(false, false, true)?.data?.apply {
                    // When the request succeeds, printing runs on the Default dispatcher, off the
                    // main thread; a null response or null data prints nothing.
                    withContext(Dispatchers.Default) {
                        PrintUtils.instance.printTypeSixReturn(this@apply)
                    }
                }
            } catch (e: IOException) {
                // Only IOException shows the toast; other exceptions skip it but still reach the
                // finally block.
                Toast.makeText(requireActivity(), R.string.network_is_unreachable, Toast.LENGTH_SHORT).show()
            } finally {
                loadingDialog.dismiss()
            }
        }
    }

    /**
     * Adds nothing beyond the parent's teardown.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
