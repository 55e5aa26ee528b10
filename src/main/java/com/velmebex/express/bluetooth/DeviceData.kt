/*
 * Bluetooth device name and address, Serializable so it can travel in Intent extras.
 */
package com.velmebex.express.bluetooth

import java.io.Serializable

data class DeviceData(val name: String, val address: String) : Serializable
