/*
 * Fetches a parcel's print data over HTTP and finds a Bluetooth printer before printing, for a
 * fragment that hosts the flow. getParcelDataWrapper and printParcel each show a loading dialog on
 * the fragment's activity that the user cannot cancel. connectDevice returns the stored printer
 * name and address only when Bluetooth is on and a connection is recorded. Otherwise it starts an
 * activity for result and returns null, and the fragment's result handler picks up printing.
 */
package com.velmebex.express.print

import android.bluetooth.BluetoothAdapter
import android.content.Intent

import com.velmebex.constants.DeviceConstants
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.bluetooth.DeviceListActivity
import com.velmebex.express.configuration.ConfigurationReader
import com.velmebex.express.courier.R
import com.velmebex.express.parcel.ParcelService
import com.velmebex.express.task.data.ParcelData
import com.velmebex.express.task.data.PrintParamsData
import com.velmebex.widget.dialog.LoadingDialog

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

abstract class PrintBaseAction(val mContext: LoggingFragment) : PrintAction() {


    override suspend fun getParcelDataWrapper(): ParcelData? {
        val dialog = mContext.activity?.let {
            LoadingDialog(it).apply {
                setMessage(this@PrintBaseAction.mContext.getString(R.string.link_printer).toString())
                setCancelable(false)
                show()
            }
        }
        // With no parcel data, the dialog is dismissed and null is returned before any network
        // call.
        val parcelData = getParcelData() ?: run {
            dialog?.dismiss()
            return null
        }
        // A new Retrofit service is built on each call, using the shared OkHttp client and the
        // base URL from fetchCallUrl, and it asks for print info by the parcel's pno.
        val result = Retrofit.Builder()
            .client(OKHttpWrapper.getClientInstance())
            .addConverterFactory(GsonConverterFactory.create())
            .baseUrl(fetchCallUrl())
            .build()
            .create(ParcelService::class.java)
            .getPrintInfo(parcelData.pno)
            .awaitFlashResponse()
        // Data is returned only when the response code is 1. A null result or any other code gives
        // null.
        dialog?.dismiss()
        //请求成功，然后开始打印
        return result?.takeIf { it.code == 1 }?.data
    }

    override suspend fun printParcel(parcelData: ParcelData, params: PrintParamsData) : Boolean {
        val dialog = mContext.activity?.let {
            LoadingDialog(it).apply {
                setMessage(this@PrintBaseAction.mContext.getString(R.string.link_printer).toString())
                setCancelable(false)
                show()
            }
        }
        // The finally block dismisses the dialog even if super.printParcel throws.
        return try {
            super.printParcel(parcelData,params)
        } finally {
            dialog?.dismiss()
        }
    }

    override fun connectDevice(): Pair<String, String>? {
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        //判断蓝牙是否开启
        if (!bluetoothAdapter.isEnabled) {
            // Bluetooth is off, so the user is asked to enable it. That result comes back under
            // REQUEST_DEVICE_CONNECT.
            mContext.startActivityForResult(
                Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                DeviceConstants.REQUEST_DEVICE_CONNECT
            )
        } else {
            if (ConfigurationReader.isConnect()) {
                return Pair(ConfigurationReader.name, ConfigurationReader.address)
            } else {
                //没有连接时
                mContext.startActivityForResult(
                    Intent(
                        mContext.context,
                        DeviceListActivity::class.java
                    ),
                    DeviceConstants.REQUEST_DEVICE_SCAN
                )
            }
        }
        // Null tells the caller that no printer is ready yet.
        return null
    }


}
