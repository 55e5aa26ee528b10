// Part of the HMS ScanKit ScanUtil stand-in: its Code 128 drawing (ScanUtil.kt draws QR codes), handed on to
// ZXing's Code128Writer; the option's margin counts ten modules of quiet zone a unit, in the option's colours.
package com.huawei.hms.hmsscankit;

import android.graphics.Bitmap;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.huawei.hms.ml.scan.HmsBuildBitmapOption;
import com.huawei.hms.ml.scan.HmsScanBase;
import java.util.Collections;

class Code128Writer {
    public static Bitmap buildBitmap(String content, int type, int width, int height, HmsBuildBitmapOption option)
            throws WriterException {
        if (content == null || content.isEmpty()) throw new WriterException("empty content");
        if (width <= 0 || height <= 0) throw new WriterException("bad size " + width + "x" + height);
        if (type != HmsScanBase.CODE128_SCAN_TYPE) throw new WriterException("format " + type + " not supported");
        int margin = option == null ? 1 : option.margin;
        BitMatrix matrix;
        try {
            matrix = new com.google.zxing.oned.Code128Writer().encode(content, BarcodeFormat.CODE_128, width, height,
                    Collections.singletonMap(EncodeHintType.MARGIN, margin * 10));
        } catch (IllegalArgumentException e) {
            throw new WriterException(e.getMessage());
        }
        int fg = option == null ? 0xFF000000 : option.bitmapColor;
        int bg = option == null ? 0xFFFFFFFF : option.backgroundColor;
        int w = matrix.getWidth(), h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) pixels[y * w + x] = matrix.get(x, y) ? fg : bg;
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }
}
