/*
 * Contract for a scanning page covering setup (inputs, views, broadcast listeners), scan result
 * handling and stopping scans.
 */
package com.velmebex.express.driveout

import android.os.Bundle
import com.velmebex.express.input.data.InputData

interface ScanInterface {
    /**
     * 获取传入页面参数
     */
    fun getInputParams()

    /**
     * 初始化view
     */
    fun initView()

    /**
     * 广播监听类
     */
    fun registerBroad()

    /**
     * Receives another page's result as request and result codes with an optional Bundle.
     */
    fun onFragmentResultInput(requestCode: Int, resultCode: Int, data: Bundle?)

    /**
     * 扫描结果处理
     */
    fun scanResult(result: String, isFromScanner: Boolean, inputData: InputData? = null)

    /**
     * 停止接收扫描结果
     */
    fun toStopScan()
}
