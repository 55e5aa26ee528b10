// Stand-in for Huawei HMS ScanKit's com.huawei.hms.ml.scan.HmsScanBase (not served from Maven Central):
// the format constant the app passes when it builds a QR code.
package com.huawei.hms.ml.scan;

public class HmsScanBase {
    public static final int QRCODE_SCAN_TYPE = 1;
}
