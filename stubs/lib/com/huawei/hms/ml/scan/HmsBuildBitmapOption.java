// Stand-in for Huawei HMS ScanKit's com.huawei.hms.ml.scan.HmsBuildBitmapOption (not served from Maven Central):
// drawing options of ScanUtil.buildBitmap; the app only uses the defaults (black on white, 1-module margin).
package com.huawei.hms.ml.scan;

import android.graphics.Color;

public class HmsBuildBitmapOption {
    public final int bitmapColor;
    public final int backgroundColor;
    public final int margin;

    private HmsBuildBitmapOption(Creator c) {
        bitmapColor = c.bitmapColor;
        backgroundColor = c.backgroundColor;
        margin = c.margin;
    }

    public static class Creator {
        private int bitmapColor = Color.BLACK;
        private int backgroundColor = Color.WHITE;
        private int margin = 1;

        public Creator setBitmapColor(int color) { bitmapColor = color; return this; }
        public Creator setBitmapBackgroundColor(int color) { backgroundColor = color; return this; }
        public Creator setBitmapMargin(int margin) { this.margin = margin; return this; }
        public HmsBuildBitmapOption create() { return new HmsBuildBitmapOption(this); }
    }
}
