// Stand-in for the vendor CPCL label-printer SDK's printer interface (printer.sdk.api.IPrinter), which no
// Maven repository serves. Only the members the app calls; CpclPrinter implements them.
package printer.sdk.api;

import android.graphics.Bitmap;

public interface IPrinter {
    boolean connect(String name, String address);
    void disconnect();
    String getSn();
    void pageSetup(int pageWidth, int pageHeight);
    void drawText(int x, int y, String text, int textSize, int textSpacing, int textAngle, boolean fontBold, boolean fontItalic);
    void drawText(int x, int y, int width, int height, String text, int textSize, int textSpacing, int textAngle, boolean fontBold, boolean fontItalic);
    void drawLine(int lineWidth, int startX, int startY, int endX, int endY, boolean fullLine);
    void drawBox(int lineWidth, int left, int top, int right, int bottom);
    void drawGraphic(int x, int y, int width, int height, Bitmap bitmap);
    void drawGraphic2(int x, int y, int width, int height, Bitmap bitmap);
    void drawQrCode(int x, int y, String text, int rotate, int version, int unitSize);
    void print(int rotate, int skip);
}
