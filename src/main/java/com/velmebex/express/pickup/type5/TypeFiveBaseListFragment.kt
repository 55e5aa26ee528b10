/*
 * Lists parcels and prints a return slip on a Bluetooth printer, leaving subclasses to supply the
 * parcel rows, the detail page and the fetch of print data. The view setup binds the RecyclerView
 * to a ParcelListAdapter and reloads it whenever a child page returns a result. Printing goes in a
 * fixed order: a subclass fills mPrintReturnData, checkLinkAndBlueIsOpen makes sure Bluetooth is
 * on and a printer is linked, and printReturnData sends the job. When Bluetooth is off or no
 * printer is linked, system or device-list screens are opened, and onActivityResult picks the flow
 * up again from their results.
 */
package com.velmebex.express.pickup.type5

import android.app.Activity
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.content.ContextWrapper
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.constants.DeviceConstants
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.bluetooth.DeviceData
import com.velmebex.express.bluetooth.DeviceListActivity
import com.velmebex.express.configuration.ConfigurationReader
import com.velmebex.express.courier.R
import com.velmebex.express.pickup.type4.adapter.ParcelListAdapter
import com.velmebex.express.print.PrintUtils
import com.velmebex.express.task.data.TypeFivePrintInfo
import com.velmebex.express.task.data.TypeFourParcelListData
import com.velmebex.widget.dialog.LoadingDialog
import kotlinx.android.synthetic.main.fragment_type_five_parcel.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

abstract class TypeFiveBaseListFragment : LoggingFragment() {

    /**
     * Holds the print data between taps. It stays null until a subclass stores it, and
     * printReturnData dereferences it with !!, so it must be set before the print path reaches
     * that step.
     */
    var mPrintReturnData: TypeFivePrintInfo? = null

    abstract fun getParcelList(): ArrayList<TypeFourParcelListData>

    /**
     * A child page may have changed the parcels, so the adapter is given a freshly built list from
     * getParcelList.
     */
    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        val adapter = typeFourParcelList.adapter as? ParcelListAdapter
        adapter?.setParcelList(getParcelList())
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        typeFourParcelList.layoutManager =
            LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        // The adapter reports the tapped row's position, which is forwarded to the subclass hook.
        typeFourParcelList.adapter = ParcelListAdapter {
            startNewPage(it)
        }

        (typeFourParcelList.adapter as? ParcelListAdapter)?.setParcelList(getParcelList())
        printReturn.setOnClickListener {
            // The first tap fetches the print data. Later taps reuse the cached mPrintReturnData,
            // check Bluetooth and the printer link, then print without fetching again.
            if (mPrintReturnData == null) {
                toGetPrintData()
            } else {
                checkLinkAndBlueIsOpen()
            }
        }
        titleBar.back.setOnClickListener {
            _mActivity.onBackPressed()
        }
    }

    /**
     * Hook run on the first print tap. It is empty here, so the print button does nothing unless a
     * subclass overrides it.
     */
    open fun toGetPrintData() {
    }


    open fun startNewPage(position: Int) {
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_type_five_parcel
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The dialog cannot be cancelled, which keeps the user from acting while the job runs. The
     * print call runs in doAsync, off the main thread, and the dialog is closed back on the UI
     * thread.
     */
    private fun printReturnData() {
        val mProgressDialog = LoadingDialog(_mActivity)
        mProgressDialog.setCancelable(false)
        mProgressDialog.setMessage(resources.getString(R.string.link_printer))
        mProgressDialog.show()
        doAsync {
            PrintUtils.instance
                .printTypeFiveReturn(mPrintReturnData!!)
            uiThread {
                mProgressDialog.dismiss()
            }
        }
    }

    /**
     * Chooses one of three paths. If Bluetooth is off, it asks to enable it with
     * REQUEST_DEVICE_CONNECT. If it is on and a printer is linked, it prints. If it is on but no
     * printer is linked, it opens the device list with REQUEST_DEVICE_SCAN. Both requests come
     * back through onActivityResult.
     */
    protected fun checkLinkAndBlueIsOpen() {
        val mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        if (!mBluetoothAdapter.isEnabled) {
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            startActivityForResult(enableBtIntent, DeviceConstants.REQUEST_DEVICE_CONNECT)
        } else {
            if (ConfigurationReader.isConnect()) {
                printReturnData()
            } else {
                val serverIntent = Intent(context, DeviceListActivity::class.java)
                startActivityForResult(serverIntent, DeviceConstants.REQUEST_DEVICE_SCAN)
            }
        }
    }

    /**
     * The dialog is closed only while it is showing. If its context unwraps to an Activity, it is
     * closed only while that Activity is neither finishing nor destroyed, because dismissing a
     * dialog whose Activity window is gone can throw.
     */
    protected fun hideProgress(mProgressDialog: Dialog?) {
        if (mProgressDialog != null && mProgressDialog.isShowing) {
            val context = (mProgressDialog.context as ContextWrapper).baseContext
            if (context is Activity) {
                if (!context.isFinishing && !context.isDestroyed) {
                    mProgressDialog.dismiss()
                }
            } else {
                mProgressDialog.dismiss()
            }
        }
    }

    /**
     * Both request codes pick up the print flow again, and any result other than RESULT_OK ends it
     * without a message.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == DeviceConstants.REQUEST_DEVICE_SCAN && resultCode == Activity.RESULT_OK) {
            //获取当前打印机信息
            (data?.extras?.getSerializable(DeviceListActivity.EXTRA_DEVICE_ADDRESS) as? DeviceData)?.let {
                // The chosen device is saved first, so later taps find the printer already linked.
                ConfigurationReader.updateBt(it.name, it.address)
                printReturnData()
            }
        }
        if (requestCode == DeviceConstants.REQUEST_DEVICE_CONNECT && resultCode == Activity.RESULT_OK) {
            // Bluetooth is now on, so running the check again leads either to printing or to the
            // device list.
            checkLinkAndBlueIsOpen()
        }
    }

}
