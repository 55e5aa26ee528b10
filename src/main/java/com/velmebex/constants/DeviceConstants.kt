/*
 * Request codes for device scan and connect screens, plus the intent extra key for the last
 * connected device address.
 */
package com.velmebex.constants

class DeviceConstants {

    companion object {

        /**
         * 重新扫描设备
         */
        const val REQUEST_DEVICE_SCAN = 12321

        /**
         * 蓝牙连接请求吗
         */
        const val REQUEST_DEVICE_CONNECT = 1003

        /**
         * 上次连接的地址
         */
        var EXTRA_DEVICE_ADDRESS = "device_address"

    }
}
