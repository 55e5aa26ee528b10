// Stand-in for Huawei HMS ScanKit's com.huawei.hms.hmsscankit.WriterException (not served from Maven
// Central): thrown by ScanUtil.buildBitmap when the content can't be encoded.
package com.huawei.hms.hmsscankit;

public class WriterException extends Exception {
    public WriterException(String message) {
        super(message);
    }
}
