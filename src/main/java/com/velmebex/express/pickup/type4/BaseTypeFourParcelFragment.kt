/*
 * Provides a base screen that lists a subclass's parcels and prints a return receipt over
 * Bluetooth. Tapping a row calls startNewPage with its position. The print button calls
 * toGetPrintData while mPrintReturnData is null; after that it runs the Bluetooth check. That
 * check either asks for Bluetooth to be turned on, opens a device scan, or prints right away.
 * onActivityResult resumes that chain, and request 191 marks the task's signature as enabled
 * before replaying signPosition.
 */
package com.velmebex.express.pickup.type4

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.constants.DeviceConstants
import com.velmebex.core.app.ExpressApplication
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.bluetooth.DeviceData
import com.velmebex.express.bluetooth.DeviceListActivity
import com.velmebex.express.configuration.ConfigurationReader
import com.velmebex.express.core.AppConfigImp
import com.velmebex.express.courier.R
import com.velmebex.express.pickup.PickupActivity
import com.velmebex.express.pickup.type4.adapter.ParcelListAdapter
import com.velmebex.express.print.PrintUtils
import com.velmebex.express.task.data.TypeFourParcelListData
import com.velmebex.express.task.data.TypeFourPrintInfo
import com.velmebex.express.courier.R.id as ViewIds
import com.velmebex.widget.dialog.LoadingDialog
import com.velmebex.widget.titlebar.TitleBar
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

abstract class BaseTypeFourParcelFragment : LoggingFragment() {

    /**
     * Must be non-null before printReturnData runs, since that method dereferences it with !!.
     */
    var mPrintReturnData : TypeFourPrintInfo ? =null


    /**
     * 包裹列表
     */
    abstract val parcelList:ArrayList<TypeFourParcelListData>

    /**
     * Stores the row position that startNewPage receives again after a 191 result; while null,
     * nothing is reopened.
     */
    var signPosition : Int ? =null


    /**
     * Called with the adapter position when a row is tapped and after a successful 191 result.
     */
    open   fun  startNewPage(position: Int){

    }

    open   fun  toGetPrintData(){

    }

    /**
     * 打印回单 ，
     */
    private fun printReturnData() {
        // The dialog cannot be dismissed by the user while the print runs on a background thread;
        // it is closed on the UI thread afterwards.
        val loadingDialog = LoadingDialog(_mActivity)
        loadingDialog.setCancelable(false)
        loadingDialog.setMessage(resources.getString(R.string.link_printer))
        loadingDialog.show()
        doAsync {
            PrintUtils.instance.printTypeFourReturn(mPrintReturnData!!)
            uiThread {
                loadingDialog.dismiss()
            }
        }
    }


    /**
     * 检查蓝牙连接
     */
    protected fun checkLinkAndBlueIsOpen() {
        //判断手机是否打开蓝牙
        val mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        if (!mBluetoothAdapter.isEnabled) {
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            // An OK result comes back as REQUEST_DEVICE_CONNECT, which runs this check again.
            startActivityForResult(enableBtIntent, DeviceConstants.REQUEST_DEVICE_CONNECT)
        } else {
            if (ConfigurationReader.isConnect()) {
                printReturnData()
            } else {
                // The chosen device comes back as REQUEST_DEVICE_SCAN and is handled in
                // onActivityResult.
                startActivityForResult(Intent(context, DeviceListActivity::class.java), DeviceConstants.REQUEST_DEVICE_SCAN)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == DeviceConstants.REQUEST_DEVICE_SCAN && resultCode == Activity.RESULT_OK) {
            // A missing extra or a value that is not DeviceData gives null, and then nothing is
            // stored or printed.
            val deviceData = data?.extras?.getSerializable(DeviceListActivity.EXTRA_DEVICE_ADDRESS) as? DeviceData
            if (deviceData != null) {
                ConfigurationReader.updateBt(deviceData.name, deviceData.address)
                printReturnData()
            }
        }
        if (requestCode == DeviceConstants.REQUEST_DEVICE_CONNECT && resultCode == Activity.RESULT_OK) {
            checkLinkAndBlueIsOpen()
        }

        // A 191 result sets signature_enabled on the activity's task detail and on each cached
        // pickup with the same id.
        if (requestCode == 191 && resultCode == Activity.RESULT_OK) {
            val detail=(_mActivity as?PickupActivity)?.mPickTaskDetail
            if(detail!=null){
                detail.signature_enabled=true
                val config = ExpressApplication.instance().mConfig as AppConfigImp
                val mAppData=config.mAppData
                // Every matching entry is updated, so duplicate ids in the config list all change.
                mAppData?.pickup?.forEach {
                    if(detail.id==it.id){
                        it.signature_enabled=true
                    }

                }
            }

            signPosition?.let { startNewPage(it) }
        }

    }

    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        // Any fragment result reloads the adapter from parcelList, so changes made on child pages
        // show up on return.
        super.onFragmentResult(requestCode, resultCode, data)
        (requireView().findViewById<RecyclerView>(ViewIds.typeFourParcelList).adapter as? ParcelListAdapter)?.setParcelList(parcelList)
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        requireView().findViewById<RecyclerView>(ViewIds.typeFourParcelList).layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        // The click lambda passes the tapped position to startNewPage, which subclasses override.
        requireView().findViewById<RecyclerView>(ViewIds.typeFourParcelList).adapter = ParcelListAdapter { startNewPage(it) }
        (requireView().findViewById<RecyclerView>(ViewIds.typeFourParcelList).adapter as?ParcelListAdapter)?.setParcelList(parcelList)

        requireView().findViewById<TextView>(ViewIds.printReturn).setOnClickListener {
            if(mPrintReturnData==null){
                toGetPrintData()
            }else{
                checkLinkAndBlueIsOpen()
            }
        }

        requireView().findViewById<TitleBar>(ViewIds.titleBar).back.setOnClickListener {  _mActivity.onBackPressed() }

    }


    override fun getLayoutRes(): Int {
        // Layout must contain typeFourParcelList, printReturn and titleBar, because onViewPrepared
        // looks each one up.
        return R.layout.fragment_type_fuour_parcel
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }




}
