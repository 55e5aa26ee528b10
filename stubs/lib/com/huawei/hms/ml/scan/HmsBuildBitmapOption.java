// Stand-in for Huawei HMS ScanKit's com.huawei.hms.ml.scan.HmsBuildBitmapOption (not served from Maven
// Central): drawing options for ScanUtil.buildBitmap; the app uses the defaults (black on white, margin 1).
package com.huawei.hms.ml.scan;

public class HmsBuildBitmapOption {
    public final int margin;

    HmsBuildBitmapOption(int margin) {
        this.margin = margin;
    }

    public static class Creator {
        private int margin = 1;

        public Creator setBitmapMargin(int margin) {
            this.margin = margin;
            return this;
        }

        public HmsBuildBitmapOption create() {
            return new HmsBuildBitmapOption(margin);
        }
    }
}
