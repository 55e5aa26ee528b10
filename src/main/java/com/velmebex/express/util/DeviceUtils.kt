/*
 * Reports whether the running device matches one of six fixed brand and model pairs read from
 * android.os.Build; the comparisons are exact and case-sensitive, so any other spelling returns
 * false.
 */
package com.velmebex.express.util

import android.os.Build

/**
 * 设备相关工具类
 */
object DeviceUtils {

    /**
     * 获取是否是 Flash 设备
     */
    fun isFlashDevice(): Boolean {
        return (Build.BRAND == "Android" && Build.MODEL == "95W Series")
                || (Build.BRAND == "qcom" && Build.MODEL == "Neolix 1-C-I")
                || (Build.BRAND == "HUAWEI" && Build.MODEL == "LDN-LX2")
                || (Build.BRAND == "HUAWEI" && Build.MODEL == "DUB-LX2")
                || (Build.BRAND == "HUAWEI" && Build.MODEL == "JAT-L29")
                || (Build.BRAND == "iData" && Build.MODEL == "iData 50")
    }
}
