// Stand-in for Huawei HMS ScanKit's com.huawei.hms.ml.scan.HmsScanBase (not served from Maven Central):
// the code-format constants the app passes to ScanUtil.buildBitmap.
package com.huawei.hms.ml.scan;

public class HmsScanBase {
    public static final int QRCODE_SCAN_TYPE = 1;
    public static final int CODE128_SCAN_TYPE = 64;
}
