/*
 * Holds a matching pair of non-anti-aliased text Paints of one size: a white fill paint, and a
 * black fill-and-stroke paint whose stroke is an eighth of the text size, so 3 px for 24 px text.
 */
package app.face.detect.util;

import android.graphics.Color;
import android.graphics.Paint;

public class TextPaints {
    public final Paint strokePaint;
    public final Paint fillPaint;

    public TextPaints(float textSizePixels) {
        this.fillPaint = new Paint();
        fillPaint.setTextSize(textSizePixels);
        fillPaint.setColor(Color.WHITE);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(false);
        fillPaint.setAlpha(255);

        this.strokePaint = new Paint();
        strokePaint.setTextSize(textSizePixels);
        strokePaint.setColor(Color.BLACK);
        strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        strokePaint.setStrokeWidth(textSizePixels / 8);
        strokePaint.setAntiAlias(false);
        strokePaint.setAlpha(255);
    }
}
