// Stand-in for Fresco's sample "zoomable" library (com.facebook.samples.zoomable, not served from Maven Central):
// a zoom controller that pinch-zooms (1x to 3x) and pans the image inside the view, kept as a Matrix.
package com.facebook.samples.zoomable;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

public class AnimatedZoomableControllerSupport implements ZoomableController {
    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 3f;
    private final Matrix transform = new Matrix();
    private final RectF viewBounds = new RectF();
    private final RectF imageBounds = new RectF();
    private boolean enabled = true;
    private Runnable listener;
    private float lastSpan;
    private float lastX;
    private float lastY;

    public static AnimatedZoomableControllerSupport newInstance() {
        return new AnimatedZoomableControllerSupport();
    }

    @Override public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) { transform.reset(); changed(); }
    }
    @Override public boolean isEnabled() { return enabled; }
    @Override public float getScaleFactor() {
        float[] v = new float[9];
        transform.getValues(v);
        return v[Matrix.MSCALE_X];
    }
    @Override public boolean isIdentity() { return transform.isIdentity(); }
    @Override public Matrix getTransform() { return transform; }
    @Override public void setImageBounds(RectF b) { imageBounds.set(b); }
    @Override public void setViewBounds(RectF b) { viewBounds.set(b); }
    @Override public void setListener(Runnable onTransformChanged) { listener = onTransformChanged; }

    /**
     * Returns view-absolute coordinates through the inverse matrix, while the library's default
     * controller maps to image-relative coordinates, 0 to 1 across the image.
     */
    @Override public PointF mapViewToImage(PointF viewPoint) {
        Matrix inverse = new Matrix();
        transform.invert(inverse);
        float[] p = {viewPoint.x, viewPoint.y};
        inverse.mapPoints(p);
        return new PointF(p[0], p[1]);
    }

    /** Scales to the given factor so that imagePoint (unzoomed coordinates) lands on viewPoint. */
    @Override public void zoomToPoint(float scale, PointF imagePoint, PointF viewPoint) {
        float s = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
        // The new scale is set at once with no animation, unlike the library's animated
        // controller.
        transform.setScale(s, s);
        transform.postTranslate(viewPoint.x - imagePoint.x * s, viewPoint.y - imagePoint.y * s);
        limit();
        changed();
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        if (!enabled) return false;
        int n = e.getPointerCount();
        float x = 0, y = 0;
        for (int i = 0; i < n; i++) { x += e.getX(i); y += e.getY(i); }
        x /= n; y /= n;
        float span = n > 1 ? (float) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1)) : 0f;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (n > 1 && lastSpan > 0 && span > 0) {
                    float factor = span / lastSpan;
                    float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, getScaleFactor() * factor));
                    factor = target / getScaleFactor();
                    transform.postScale(factor, factor, x, y);
                }
                if (getScaleFactor() > MIN_SCALE) transform.postTranslate(x - lastX, y - lastY);
                limit();
                changed();
                break;
            default:
                break;
        }
        lastX = x; lastY = y; lastSpan = span;
        return true;
    }

    /** Keeps the zoomed image covering the view: no empty margin is panned into sight. */
    private void limit() {
        if (viewBounds.isEmpty()) return;
        RectF r = new RectF(viewBounds);
        transform.mapRect(r);
        float dx = 0, dy = 0;
        if (r.left > viewBounds.left) dx = viewBounds.left - r.left;
        else if (r.right < viewBounds.right) dx = viewBounds.right - r.right;
        if (r.top > viewBounds.top) dy = viewBounds.top - r.top;
        else if (r.bottom < viewBounds.bottom) dy = viewBounds.bottom - r.bottom;
        transform.postTranslate(dx, dy);
    }

    private void changed() { if (listener != null) listener.run(); }
}
