/*
 * Lets the user pick a Bluetooth device and returns it to the calling activity as a Serializable
 * DeviceData result. onCreate builds two lists. Bonded devices are loaded once from the adapter's
 * bonded set, and discovered devices are added by DeviceFoundReceiver as scan broadcasts arrive.
 * onCreate then wires the click handlers and registers that receiver for the found and
 * discovery-finished actions. Tapping a row in either list cancels discovery and finishes with
 * RESULT_OK, and the hint, list and progress panels are toggled along the way to switch between
 * paired devices, scan results and empty-state messages. A configuration change restarts the task
 * at the login screen and ends the current process.
 */
package com.velmebex.express.bluetooth

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Bundle
import android.os.Process
import android.text.TextUtils
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import com.velmebex.core.app.ExpressApplication
import com.velmebex.express.courier.R
import com.velmebex.express.login.LoginActivity

class DeviceListActivity : Activity() {
    /**
     * Member fields
     */
    private lateinit var pairedDevicesAdapter: DeviceListAdapter
    /**
     * Holds discovered devices that are not bonded; it is emptied only when a new scan starts
     * while another is still running.
     */
    private lateinit var newDevicesAdapter: DeviceListAdapter
    /**
     * Assigned in initDeviceLists, so onDestroy and every discovery call rely on onCreate having
     * run that first.
     */
    lateinit var mBtAdapter: BluetoothAdapter
    /**
     * One instance is registered for both broadcast actions and unregistered once in onDestroy.
     */
    private val receiver = DeviceFoundReceiver()

    /**
     * Set result and finish this Activity
     */
    private fun returnSelectedDevice(deviceData: DeviceData) {
        // Stops any running scan so no more found broadcasts update the lists after the result is
        // set.
        mBtAdapter.cancelDiscovery()
        val intent = Intent()
        val data = Bundle()
        // The whole DeviceData, not just an address string, is stored under this key, so callers
        // must read it back with getSerializable.
        data.putSerializable(EXTRA_DEVICE_ADDRESS, deviceData)
        intent.putExtras(data)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Initialize the arrays and Views
     */
    private fun initDeviceLists() {
        val pairedDevices = ArrayList<DeviceData>()
        pairedDevicesAdapter = DeviceListAdapter(pairedDevices, this)
        val newDevices = ArrayList<DeviceData>()
        newDevicesAdapter = DeviceListAdapter(newDevices, this)
        findViewById<ListView>(R.id.paired_devices).setAdapter(pairedDevicesAdapter)
        findViewById<ListView>(R.id.new_devices).setAdapter(newDevicesAdapter)
        mBtAdapter = BluetoothAdapter.getDefaultAdapter()
        val pairedDevicesSet = mBtAdapter.getBondedDevices()

        // If there are paired devices, add each one to the adapter
        if (pairedDevicesSet.size > 0) {
            findViewById<LinearLayout>(R.id.match_list).setVisibility(View.VISIBLE)
            findViewById<LinearLayout>(R.id.no_match).setVisibility(View.GONE)
            findViewById<LinearLayout>(R.id.list_print).setVisibility(View.VISIBLE)
            findViewById<LinearLayout>(R.id.other_view).setVisibility(View.GONE)
            // Bonded devices with a null or empty name are left out, so the paired list can be
            // shorter than the bonded set.
            for (adder in pairedDevicesSet) {
                if (!TextUtils.isEmpty(adder.getName())) {
                    pairedDevicesAdapter.addNew(DeviceData(adder.getName(), adder.getAddress()))
                }
            }
        } else {
            // With nothing bonded, the no-match panel shows the none-paired hint until the user
            // starts a scan.
            findViewById<TextView>(R.id.hint_message).text = resources.getText(R.string.none_paired)
            findViewById<LinearLayout>(R.id.list_print).setVisibility(View.GONE)
            findViewById<LinearLayout>(R.id.no_match).setVisibility(View.VISIBLE)
        }
    }

    private fun setListeners() {
        // Starting a scan from the empty-state hint swaps the hint for the list panel and hides
        // the paired list, so only scan results show.
        findViewById<TextView>(R.id.tv_know).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                startDiscovery()
                findViewById<LinearLayout>(R.id.no_match).setVisibility(View.GONE)
                findViewById<LinearLayout>(R.id.list_print).setVisibility(View.VISIBLE)
                findViewById<LinearLayout>(R.id.match_list).setVisibility(View.GONE)
            }
        })

        // Rescan button; startDiscovery itself decides whether the old results are cleared.
        findViewById<Button>(R.id.button_scan).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                startDiscovery()
            }
        })

        findViewById<ListView>(R.id.paired_devices).setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
                // The row position maps straight to the adapter's list index, and getItemId
                // returns that same position.
                val item = pairedDevicesAdapter.getItem(i) as DeviceData
                returnSelectedDevice(item)
            }
        })

        findViewById<ListView>(R.id.new_devices).setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
                val item = newDevicesAdapter.getItem(i) as DeviceData
                returnSelectedDevice(item)
            }
        })
    }

    private fun registerReceivers() {
        // Both actions go to the same receiver, which branches on intent.action.
        val foundIntent = IntentFilter(BluetoothDevice.ACTION_FOUND)
        this.registerReceiver(receiver, foundIntent)
        val discoveryIntent = IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        this.registerReceiver(receiver, discoveryIntent)
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)

        // Builds a new-task intent for LoginActivity, using the tracked top activity as the
        // package context.
        val intent = Intent.makeRestartActivityTask(
            ExpressApplication.instance().mTopActivity?.let {
                ComponentName(it, LoginActivity::class.java)
            }
        )

        // The launch is requested first because killing this process stops everything after that
        // call.
        ExpressApplication.instance().startActivity(intent)

        //Kill old process
        Process.killProcess(Process.myPid())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.list_device)

        // Preset so that a back press, or any finish without a selection, reports RESULT_CANCELED
        // to the caller.
        setResult(RESULT_CANCELED)

        // Order matters: the lists and mBtAdapter must exist before the listeners or the receiver
        // can touch them.
        initDeviceLists()

        setListeners()

        registerReceivers()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Cancels the scan here so it does not keep running after the activity is gone.
        if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery()
        }
        // Pairs with registerReceivers in onCreate; the receiver is registered exactly once, so it
        // is unregistered exactly once.
        unregisterReceiver(receiver)
    }

    /**
     * Start device discovery with the BluetoothAdapter
     */
    private fun startDiscovery() {
        findViewById<ProgressBar>(R.id.loading).setVisibility(View.VISIBLE)
        // Only a scan already in progress triggers clearing; a scan started after the previous one
        // finished adds to the old results, so the same device can be listed twice.
        if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery()
            newDevicesAdapter.clearData()
        }
        findViewById<LinearLayout>(R.id.other_view).setVisibility(View.VISIBLE)
        // Results arrive asynchronously through DeviceFoundReceiver, and the progress bar stays
        // visible until the discovery-finished broadcast.
        mBtAdapter.startDiscovery()
    }

    /**
     * The BroadcastReceiver that listens for discovered devices and updates the views when
     * discovery is finished
     */
    private inner class DeviceFoundReceiver : BroadcastReceiver() {

        /**
         * Runs on the main thread by default, so it updates the adapter and views directly.
         */
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action

            // When a device has been discovered
            if (BluetoothDevice.ACTION_FOUND == action) {
                // Get the BluetoothDevice object from the Intent
                val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                // If it's already paired, skip it, because it's been listed already
                if (device!!.bondState != BluetoothDevice.BOND_BONDED) {
                    // Returns early instead of adding a row, since DeviceData needs a non-null
                    // name and address.
                    if (device.name == null || device.address == null) {
                        return
                    }
                    // addNew also strips any name ending in -LE, so such devices never appear in
                    // this list.
                    newDevicesAdapter.addNew(DeviceData(device.name, device.address))
                }

                // When discovery is finished, show a hint if nothing was found
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED == action) {
                // Turn off the progress bar on list view
                findViewById<ProgressBar>(R.id.loading).setVisibility(View.GONE)
                // Checks the whole list, so entries left over from an earlier uncleared scan keep
                // the hint hidden.
                if (newDevicesAdapter.getCount() == 0) {
                    findViewById<LinearLayout>(R.id.no_match).setVisibility(View.VISIBLE)
                    findViewById<TextView>(R.id.hint_message).text = resources.getText(R.string.none_found)
                    findViewById<LinearLayout>(R.id.list_print).setVisibility(View.GONE)
                }
            }
        }
    }

    companion object {
        /**
         * Return Intent extra
         */
        var EXTRA_DEVICE_ADDRESS: String = "device_address"
    }
}
