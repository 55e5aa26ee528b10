// Stand-in for Huawei HMS ScanKit's com.huawei.hms.ml.scan.HmsScan (not served from Maven Central):
// one decoded code, with only the members the app calls (ALL_SCAN_TYPE, getOriginalValue).
package com.huawei.hms.ml.scan;

public class HmsScan {
    /** Format mask meaning "every format the scanner can read". */
    public static final int ALL_SCAN_TYPE = 0;

    private final String originalValue;
    private final int scanType;

    public HmsScan(String originalValue, int scanType) {
        this.originalValue = originalValue;
        this.scanType = scanType;
    }

    /** The raw text carried by the code. */
    public String getOriginalValue() {
        return originalValue;
    }

    public int getScanType() {
        return scanType;
    }
}
