// Stand-in for Huawei HMS ScanKit's com.huawei.hms.hmsscankit.WriterException (not served from Maven Central):
// thrown when a code can't be drawn for the given content.
package com.huawei.hms.hmsscankit;

public class WriterException extends Exception {
    public WriterException(String message) { super(message); }
}
