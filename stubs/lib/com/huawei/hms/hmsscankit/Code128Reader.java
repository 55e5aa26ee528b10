// Part of the HMS ScanKit RemoteView stand-in: its decoder of Code 128 codes (the parcel labels' code) in a camera
// preview frame. The luminance plane of the NV21 frame is read along rows from the middle outwards; a row is cut at
// the mid grey into bar and space runs, and six runs make one symbol (Code128Writer's table). Start A, B or C, the
// code-set switches, the modulo-103 check symbol and the stop symbol are followed, as the Code 128 standard says.
package com.huawei.hms.hmsscankit;

import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanBase;
import java.util.ArrayList;
import java.util.List;

final class Code128Reader {
    private static final int[] ROWS = {4, 3, 5, 2, 6, 1, 7};

    static HmsScan[] decode(byte[] nv21, int width, int height) {
        for (int k : ROWS) {
            String text = decodeRow(nv21, height * k / 8 * width, width);
            if (text != null) return new HmsScan[] {new HmsScan(text, HmsScanBase.CODE128_SCAN_TYPE)};
        }
        return new HmsScan[0];
    }

    private static String decodeRow(byte[] luma, int offset, int width) {
        int min = 255, max = 0;
        for (int x = 0; x < width; x++) {
            int v = luma[offset + x] & 0xFF;
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        if (max - min < 48) return null;
        int threshold = (min + max) / 2;
        // Runs from the first bar on: even indices are bars, odd ones spaces.
        int[] runs = new int[width];
        int n = 0, length = 0;
        boolean dark = false;
        for (int x = 0; x < width; x++) {
            boolean d = (luma[offset + x] & 0xFF) < threshold;
            if (length == 0 && n == 0) {
                if (d) { dark = true; length = 1; }
            } else if (d == dark) {
                length++;
            } else {
                runs[n++] = length;
                dark = d;
                length = 1;
            }
        }
        if (length > 0) runs[n++] = length;
        for (int i = 0; i + 6 <= n; i += 2) {
            int start = symbol(runs, i);
            if (start < 103 || start > 105) continue;
            String text = decodeFrom(runs, n, i, start);
            if (text != null) return text;
        }
        return null;
    }

    /** The symbol whose six bar/space widths (in modules of an 11-module symbol) the runs at i have, or -1. */
    private static int symbol(int[] runs, int i) {
        int sum = 0;
        for (int j = 0; j < 6; j++) sum += runs[i + j];
        StringBuilder widths = new StringBuilder();
        for (int j = 0; j < 6; j++) {
            int m = Math.round(runs[i + j] * 11f / sum);
            if (m < 1 || m > 4) return -1;
            widths.append((char) ('0' + m));
        }
        String w = widths.toString();
        for (int c = 0; c < Code128Writer.PATTERNS.length; c++) {
            if (Code128Writer.PATTERNS[c].substring(0, 6).equals(w)) return c;
        }
        return -1;
    }

    private static String decodeFrom(int[] runs, int n, int i, int start) {
        List<Integer> codes = new ArrayList<>();
        codes.add(start);
        boolean stopped = false;
        for (i += 6; i + 6 <= n; i += 6) {
            int c = symbol(runs, i);
            if (c < 0) return null;
            if (c == 106) { stopped = true; break; }
            codes.add(c);
        }
        if (!stopped || codes.size() < 2) return null;
        int check = codes.remove(codes.size() - 1);
        int sum = start;
        for (int j = 1; j < codes.size(); j++) sum += codes.get(j) * j;
        if (sum % 103 != check) return null;
        char set = start == 103 ? 'A' : start == 104 ? 'B' : 'C';
        StringBuilder out = new StringBuilder();
        for (int j = 1; j < codes.size(); j++) {
            int c = codes.get(j);
            if (set == 'C') {
                if (c < 100) out.append((char) ('0' + c / 10)).append((char) ('0' + c % 10));
                else if (c == 100) set = 'B';
                else if (c == 101) set = 'A';
            } else if (c == 99) {
                set = 'C';
            } else if (set == 'B' && c == 101 || set == 'A' && c == 100) {
                set = set == 'B' ? 'A' : 'B';
            } else if (set == 'B' && c < 96) {
                out.append((char) (c + 32));
            } else if (set == 'A' && c < 96) {
                out.append((char) (c < 64 ? c + 32 : c - 64));
            }
        }
        return out.toString();
    }
}
