// Stand-in for the vendor CPCL label-printer SDK (printer.sdk.core.CpclPrinter), which no Maven repository serves.
// Written from the app's calls: it lays a label out as CPCL commands (TEXT, LINE, BOX, EG graphics, QR barcodes)
// and sends the page to the printer over the PrinterPort (Bluetooth SPP) when print() is called.
package printer.sdk.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import printer.sdk.api.IPrinter;

public class CpclPrinter implements IPrinter {
    private static final String CRLF = "\r\n";
    private PrinterPort port;
    private String sn = "";
    private final StringBuilder page = new StringBuilder();
    private int pageWidth = 576;
    private int pageHeight = 1440;

    @Override public boolean connect(String name, String address) {
        if (address == null || address.isEmpty()) return false;
        try {
            port = PrinterPort.open(address);
            port.write(("! U1 getvar \"device.unique_id\"" + CRLF).getBytes(StandardCharsets.UTF_8));
            String reply = port.readLine();
            sn = reply == null ? "" : reply.replace("\"", "").trim();
            return true;
        } catch (IOException | RuntimeException e) {
            if (port != null) port.close();
            port = null;
            return false;
        }
    }

    @Override public void disconnect() {
        if (port != null) port.close();
        port = null;
    }

    @Override public String getSn() { return sn; }

    @Override public void pageSetup(int pageWidth, int pageHeight) {
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        page.setLength(0);
    }

    private static String clean(String text) {
        return text == null ? "" : text.replace("\r", " ").replace("\n", " ");
    }

    /** textAngle is passed as 0..3 by the app's label layouts; the labels are printed unrotated. */
    @Override public void drawText(int x, int y, String text, int textSize, int textSpacing, int textAngle,
                                   boolean fontBold, boolean fontItalic) {
        if (fontBold) page.append("SETBOLD 1").append(CRLF);
        if (textSpacing != 0) page.append("SETSP ").append(textSpacing).append(CRLF);
        page.append("T 24 ").append(textSize).append(' ').append(x).append(' ').append(y)
            .append(' ').append(clean(text)).append(CRLF);
        if (textSpacing != 0) page.append("SETSP 0").append(CRLF);
        if (fontBold) page.append("SETBOLD 0").append(CRLF);
    }

    /** Text wrapped inside the box width x height: one TEXT line per row that fits. */
    @Override public void drawText(int x, int y, int width, int height, String text, int textSize, int textSpacing,
                                   int textAngle, boolean fontBold, boolean fontItalic) {
        String s = clean(text);
        int size = Math.max(1, textSize);
        int charWidth = 12 * size + textSpacing;
        int lineHeight = 24 * size;
        int perLine = Math.max(1, width / Math.max(1, charWidth));
        int rows = Math.max(1, height / lineHeight);
        for (int row = 0, start = 0; start < s.length() && row < rows; row++, start += perLine) {
            drawText(x, y + row * lineHeight, s.substring(start, Math.min(s.length(), start + perLine)), textSize,
                textSpacing, textAngle, fontBold, fontItalic);
        }
    }

    @Override public void drawLine(int lineWidth, int startX, int startY, int endX, int endY, boolean fullLine) {
        page.append("LINE ").append(startX).append(' ').append(startY).append(' ').append(endX).append(' ')
            .append(endY).append(' ').append(lineWidth).append(CRLF);
    }

    @Override public void drawBox(int lineWidth, int left, int top, int right, int bottom) {
        page.append("BOX ").append(left).append(' ').append(top).append(' ').append(right).append(' ')
            .append(bottom).append(' ').append(lineWidth).append(CRLF);
    }

    /** The bitmap scaled to width x height, one bit a dot (dark = 1), as a CPCL EG command. */
    @Override public void drawGraphic(int x, int y, int width, int height, Bitmap bitmap) {
        if (bitmap == null || width <= 0 || height <= 0) return;
        Bitmap b = (bitmap.getWidth() == width && bitmap.getHeight() == height)
            ? bitmap : Bitmap.createScaledBitmap(bitmap, width, height, true);
        int bytesPerRow = (width + 7) / 8;
        int[] pixels = new int[width * height];
        b.getPixels(pixels, 0, width, 0, 0, width, height);
        StringBuilder hex = new StringBuilder();
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < bytesPerRow; col++) {
                int v = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int px = col * 8 + bit;
                    if (px < width) {
                        int c = pixels[row * width + px];
                        int lum = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
                        if (Color.alpha(c) > 127 && lum < 128) v |= 0x80 >> bit;
                    }
                }
                hex.append(String.format("%02X", v));
            }
        }
        page.append("EG ").append(bytesPerRow).append(' ').append(height).append(' ').append(x).append(' ')
            .append(y).append(' ').append(hex).append(CRLF);
    }

    /** The same graphic at the bitmap's own size (the app passes its width and height). */
    @Override public void drawGraphic2(int x, int y, int width, int height, Bitmap bitmap) {
        drawGraphic(x, y, width, height, bitmap);
    }

    @Override public void drawQrCode(int x, int y, String text, int rotate, int version, int unitSize) {
        page.append(rotate == 0 ? "B" : "VB").append(" QR ").append(x).append(' ').append(y).append(" M 2 U ")
            .append(unitSize).append(CRLF).append("MA,").append(clean(text)).append(CRLF).append("ENDQR").append(CRLF);
    }

    /** Sends the page: header with its height, the drawn commands, FORM (feed to the next label), PRINT. */
    @Override public void print(int rotate, int skip) {
        if (port == null) throw new IllegalStateException("printer not connected");
        StringBuilder job = new StringBuilder();
        job.append("! 0 200 200 ").append(pageHeight).append(" 1").append(CRLF);
        job.append("PAGE-WIDTH ").append(pageWidth).append(CRLF);
        if (rotate != 0) job.append("PAGE-ROTATE ").append(rotate).append(CRLF);
        job.append(page);
        if (skip != 0) job.append("FORM").append(CRLF);
        job.append("PRINT").append(CRLF);
        try {
            port.write(job.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("print failed", e);
        }
        page.setLength(0);
    }
}
