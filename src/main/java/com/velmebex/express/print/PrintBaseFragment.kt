package com.velmebex.express.print

import android.app.Activity
import android.content.Intent

import androidx.lifecycle.lifecycleScope

import com.velmebex.constants.DeviceConstants
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.bluetooth.DeviceData
import com.velmebex.express.helper.DeliveryHelper

abstract class PrintBaseFragment : LoggingFragment(), InterceptPrinterBridge {

    var mPrintAction: PrintAction? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 12321 is the request code that PrintBaseAction uses to open DeviceListActivity. The
        // chosen device is saved first, then printing resumes from PrintState.Connect.
        if (requestCode == DeviceConstants.REQUEST_DEVICE_SCAN && resultCode == Activity.RESULT_OK) {
            val device = data?.extras?.getSerializable(DeviceConstants.EXTRA_DEVICE_ADDRESS) as? DeviceData
            device?.let {
                DeliveryHelper.deliveryService.deviceConnect(it.name, it.address)
                // The print call is launched in lifecycleScope and waits until the fragment is at
                // least created.
                lifecycleScope.launchWhenCreated {
                    // 蓝牙连接成功之后然后在这里打印
                    mPrintAction?.printWrapper(PrintState.Connect)
                }
            }
        }
        // Bluetooth has been enabled, try connecting to the device again.
        if (requestCode == DeviceConstants.REQUEST_DEVICE_CONNECT && resultCode == Activity.RESULT_OK) {
            // With no connected printer, connectDevice opens the device list, and its result comes
            // back under 12321; with one, printing goes on from PrintState.BeforeConnect.
            lifecycleScope.launchWhenCreated {
                mPrintAction?.printWrapper(PrintState.BeforeConnect)
            }
        }
    }

    override fun printAction(printAction: PrintAction) {
        // Until this is set, both result branches do nothing.
        mPrintAction = printAction
    }


}
