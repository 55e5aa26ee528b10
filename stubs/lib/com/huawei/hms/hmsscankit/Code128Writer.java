// Part of the HMS ScanKit ScanUtil stand-in: its Code 128 drawing (ScanUtil.kt draws QR codes).
package com.huawei.hms.hmsscankit;

import android.graphics.Bitmap;
import com.huawei.hms.ml.scan.HmsBuildBitmapOption;
import com.huawei.hms.ml.scan.HmsScanBase;

class Code128Writer {
    /** Bar/space widths of the 107 Code 128 symbols (103-105 = start A/B/C, 106 = stop). */
    static final String[] PATTERNS = {
        "212222", "222122", "222221", "121223", "121322", "131222", "122213", "122312", "132212", "221213",
        "221312", "231212", "112232", "122132", "122231", "113222", "123122", "123221", "223211", "221132",
        "221231", "213212", "223112", "312131", "311222", "321122", "321221", "312212", "322112", "322211",
        "212123", "212321", "232121", "111323", "131123", "131321", "112313", "132113", "132311", "211313",
        "231113", "231311", "112133", "112331", "132131", "113123", "113321", "133121", "313121", "211331",
        "231131", "213113", "213311", "213131", "311123", "311321", "331121", "312113", "312311", "332111",
        "314111", "221411", "431111", "111224", "111422", "121124", "121421", "141122", "141221", "112214",
        "112412", "122114", "122411", "142112", "142211", "241211", "221114", "413111", "241112", "134111",
        "111242", "121142", "121241", "114212", "124112", "124211", "411212", "421112", "421211", "212141",
        "214121", "412121", "111143", "111341", "131141", "114113", "114311", "411113", "411311", "113141",
        "114131", "311141", "411131", "211412", "211214", "211232", "2331112"
    };

    public static Bitmap buildBitmap(String content, int type, int width, int height, HmsBuildBitmapOption option)
            throws WriterException {
        if (content == null || content.isEmpty()) throw new WriterException("empty content");
        if (width <= 0 || height <= 0) throw new WriterException("bad size " + width + "x" + height);
        if (type != HmsScanBase.CODE128_SCAN_TYPE) throw new WriterException("format " + type + " not supported");
        boolean[] modules = code128(content);
        int margin = option == null ? 1 : option.margin;
        int total = modules.length + 2 * margin * 10;
        int scale = Math.max(1, width / total);
        int left = Math.max(0, (width - modules.length * scale) / 2);
        int fg = option == null ? 0xFF000000 : option.bitmapColor;
        int bg = option == null ? 0xFFFFFFFF : option.backgroundColor;
        int[] row = new int[width];
        for (int x = 0; x < width; x++) {
            int m = (x - left) / scale;
            row[x] = (x >= left && m < modules.length && modules[m]) ? fg : bg;
        }
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) System.arraycopy(row, 0, pixels, y * width, width);
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /** Modules (true = bar) of start B, the characters, the modulo-103 check symbol and stop. */
    static boolean[] code128(String content) throws WriterException {
        int[] codes = new int[content.length() + 3];
        codes[0] = 104;
        int sum = 104;
        for (int i = 0; i < content.length(); i++) {
            char c = content.charAt(i);
            if (c < 32 || c > 127) throw new WriterException("character not in Code 128 set B: " + c);
            codes[i + 1] = c - 32;
            sum += (c - 32) * (i + 1);
        }
        codes[content.length() + 1] = sum % 103;
        codes[content.length() + 2] = 106;
        StringBuilder bits = new StringBuilder();
        for (int code : codes) {
            String p = PATTERNS[code];
            for (int k = 0; k < p.length(); k++) {
                char bit = (k % 2 == 0) ? '1' : '0';
                for (int n = 0; n < p.charAt(k) - '0'; n++) bits.append(bit);
            }
        }
        boolean[] out = new boolean[bits.length()];
        for (int i = 0; i < out.length; i++) out[i] = bits.charAt(i) == '1';
        return out;
    }
}
