/*
 * Asks the system BluetoothManager for devices connected over the GATT profile and returns the
 * first one reported, or null when the list is empty.
 */
package com.velmebex.express.print

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context

object BluetoothHelper {

    fun currentConnectedDevice(context: Context): BluetoothDevice? {
        val connectedDevices: List<BluetoothDevice> =
            (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)!!.getConnectedDevices(
                BluetoothProfile.GATT
            )
        if (connectedDevices.isNotEmpty()) {
            return connectedDevices[0]
        }
        return null
    }

}
