// Part of the HMS ScanKit RemoteView stand-in: its decoder of Code 128 codes (the parcel labels' code) in a camera
// preview frame, handed on to ZXing's Code128Reader on the luminance plane of the NV21 frame.
package com.huawei.hms.hmsscankit;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanBase;
import java.util.Collections;

final class Code128Reader {
    static HmsScan[] decode(byte[] nv21, int width, int height) {
        PlanarYUVLuminanceSource frame = new PlanarYUVLuminanceSource(nv21, width, height, 0, 0, width, height, false);
        try {
            String text = new com.google.zxing.oned.Code128Reader().decode(new BinaryBitmap(new HybridBinarizer(frame)),
                    Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
            return new HmsScan[] {new HmsScan(text, HmsScanBase.CODE128_SCAN_TYPE)};
        } catch (ReaderException e) {
            return new HmsScan[0];
        }
    }
}
