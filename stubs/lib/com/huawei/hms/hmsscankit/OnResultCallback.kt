// Stand-in for Huawei HMS ScanKit's com.huawei.hms.hmsscankit.OnResultCallback (not served from Maven
// Central): receives the codes a RemoteView has recognised.
package com.huawei.hms.hmsscankit

import com.huawei.hms.ml.scan.HmsScan

interface OnResultCallback {
    fun onResult(scans: Array<out HmsScan>?)
}
