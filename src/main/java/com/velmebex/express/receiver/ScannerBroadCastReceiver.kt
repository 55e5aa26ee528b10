/*
 * Turns scanner broadcasts into codes handed to the one listener held in mData. The "scannerdata"
 * extra is checked first: a code wrapped in '*' shows a hint and launches an external activator
 * app, a code matching the allowed pattern goes to the listener, and anything else shows an error
 * toast. The "value" extra has CRLF pairs removed, and the intent-wedge barcode string is passed
 * on unchanged.
 */
package com.velmebex.express.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast
import com.velmebex.core.app.ExpressApplication
import com.velmebex.express.core.startActivity
import com.velmebex.express.courier.R

class ScannerBroadCastReceiver : BroadcastReceiver() {

    interface OnReceiveData{
        /*获取数据*/
        fun onReturnData(orderId: String)
    }

    /*向外传递数据*/
    companion object {
        /**
         * Shared by every receiver instance; while it is null, accepted scans are dropped without
         * notice.
         */
        var mData: OnReceiveData? = null
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        intent?.getStringExtra("scannerdata")?.let {
            if (it.endsWith("*") && it.startsWith("*")) {
                // A code wrapped in '*' asks to open the scanner activator app
                val launchIntent = Intent()
                context?.let { app ->
                    val toast = Toast.makeText(app, R.string.hintActiveScan, Toast.LENGTH_SHORT)
                    toast.show()
                }
                launchIntent.setClassName("com.imagealgorithmlab.activator", "com.imagealgorithmlab.activator.MainActivity")
                launchIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK;
                startActivity(launchIntent)
            } else if (it.matches(Regex("^[a-zA-Z_0-9-]+$"))) {
                mData?.onReturnData(it)
            } else {
                context?.let { c ->
                    Toast.makeText(c, ExpressApplication.instance().resources.getString(R.string.scanErrorHint), Toast.LENGTH_SHORT).show()
                }
            }
        }
        // The three extras are read independently, so an intent carrying several of them calls the
        // listener once for each.
        intent?.getStringExtra("value")?.let {
            //去除换行回车
            mData?.onReturnData(it.replace("\r\n", ""))
        }
        intent?.getStringExtra("com.android.decode.intentwedge.barcode_string")?.let {
            mData?.onReturnData(it)
        }
    }
}
